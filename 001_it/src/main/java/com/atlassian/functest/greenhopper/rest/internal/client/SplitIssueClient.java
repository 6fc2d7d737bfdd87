/*
 * Posts a split request for one issue and expects no body back.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.issue.SplitIssueRequest;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Splitting an issue: {base}/rest/greenhopper/1.0/issue/{issueId}/split. */
public class SplitIssueClient extends GreenHopperRestClient<SplitIssueClient>
{
    @Inject
    public SplitIssueClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> splitIssue(String issueId, SplitIssueRequest request)
    {
        // issueId is placed into the path as text with no conversion; with Void as the type, only
        // the status and entity of the response are of use.
        return post(gh().path("issue").path(issueId).path("split"), request, Void.class);
    }
}
