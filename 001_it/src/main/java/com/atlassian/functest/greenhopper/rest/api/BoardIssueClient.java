package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import javax.inject.Inject;

/** Edits of a board's issues through the host's core issue resource, {base}/rest/api/2/issue. */
public class BoardIssueClient extends AbstractAgileClient<BoardIssueClient>
{
    @Inject
    public BoardIssueClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Adds the version to the issue's fix versions: PUT issue/{key} {"update":{"fixVersions":[{"add":{"id":"v"}}]}}. */
    public Response<Void> setFixVersion(long versionId, String issueKey)
    {
        // The version id goes as a JSON string, so 10001 becomes {"id":"10001"}.
        final Object body = ImmutableMap.of("update", ImmutableMap.of("fixVersions",
                Collections.singletonList(ImmutableMap.of("add", ImmutableMap.of("id", String.valueOf(versionId))))));
        return toResponse(() -> put(createResource().path("issue").path(issueKey), body));
    }
}
