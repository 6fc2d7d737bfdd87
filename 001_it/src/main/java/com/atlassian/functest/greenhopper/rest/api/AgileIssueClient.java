/*
 * Reads issues, ranks them and reads or sets their estimation through the public agile issue
 * resource; the getIssue overloads funnel into one that adds only the query parameters it is
 * given.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.bean.FieldValueJson;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueJson;
import com.atlassian.functest.greenhopper.rest.api.bean.IssueRankRequestJson;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

/** The public issue resource, {base}/rest/agile/1.0/issue. */
public class AgileIssueClient extends AbstractAgileClient<AgileIssueClient>
{
    @Inject
    public AgileIssueClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource issue(String issueIdOrKey)
    {
        return agileResource().path("issue").path(issueIdOrKey);
    }

    public Response<IssueJson> getIssue(long issueId)
    {
        // A numeric id goes in the same path segment as a key.
        return getIssue(String.valueOf(issueId));
    }

    public Response<IssueJson> getIssue(String issueIdOrKey)
    {
        // Nulls here mean no fields, expand or updateHistory parameter is sent, so the host's
        // defaults apply.
        return getIssue(issueIdOrKey, null, null);
    }

    public Response<IssueJson> getIssue(String issueIdOrKey, Set<String> fields, Set<String> expand)
    {
        return getIssue(issueIdOrKey, fields, expand, null);
    }

    /** fields and expand as comma lists; updateHistory adds the issue to the user's history. */
    public Response<IssueJson> getIssue(String issueIdOrKey, Set<String> fields, Set<String> expand, Boolean updateHistory)
    {
        WebResource resource = issue(issueIdOrKey);
        // A null or empty set adds no parameter; otherwise its items are comma-joined in the set's
        // iteration order, so {summary, status} may give fields=summary,status.
        if (fields != null && !fields.isEmpty())
        {
            resource = resource.queryParam("fields", String.join(",", fields));
        }
        if (expand != null && !expand.isEmpty())
        {
            resource = resource.queryParam("expand", String.join(",", expand));
        }
        // Only a non-null flag is sent, as true or false.
        if (updateHistory != null)
        {
            resource = resource.queryParam("updateHistory", String.valueOf(updateHistory));
        }
        // A final copy, since the lambda can't capture the reassigned variable.
        final WebResource call = resource;
        return toResponse(() -> get(call), IssueJson.class);
    }

    public Response<IssueJson> getIssueBySelf(String self)
    {
        // The self link from an earlier answer, called as it is.
        return toResponse(() -> get(selfResource(self)), IssueJson.class);
    }

    /** PUT issue/rank -> 204 when every issue moved. */
    public Response<Void> rankIssues(IssueRankRequestJson request)
    {
        return toResponse(() -> put(agileResource().path("issue").path("rank"), request));
    }

    /** PUT issue/{key}/estimation?boardId= {"value":v}: sets the board's estimation field. */
    public Response<FieldValueJson> estimateIssue(String issueIdOrKey, long boardId, Object value)
    {
        // A value of 5 gives {"value":5}; when a null value leaves the JSON as {}, the replace
        // sends {"value":null} instead, so the field is named either way.
        return toResponse(() -> put(issue(issueIdOrKey).path("estimation").queryParam("boardId", String.valueOf(boardId)),
                GSON.toJson(Collections.singletonMap("value", value)).replace("{}", "{\"value\":null}")), FieldValueJson.class);
    }

    /**
     * The same body as above, but with no boardId parameter.
     */
    public Response<FieldValueJson> estimateIssueWithoutBoard(String issueIdOrKey, Object value)
    {
        return toResponse(() -> put(issue(issueIdOrKey).path("estimation"),
                GSON.toJson(Collections.singletonMap("value", value)).replace("{}", "{\"value\":null}")), FieldValueJson.class);
    }

    public Response<FieldValueJson> getIssueEstimation(String issueIdOrKey, long boardId)
    {
        // Reads the estimation field of the given board for the issue.
        return toResponse(() -> get(issue(issueIdOrKey).path("estimation").queryParam("boardId", String.valueOf(boardId))), FieldValueJson.class);
    }
}
