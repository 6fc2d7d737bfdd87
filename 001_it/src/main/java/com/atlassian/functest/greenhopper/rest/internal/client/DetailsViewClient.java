/*
 * Reads and edits issues as the board's detail view sees them. One GET fetches an issue's details
 * on a board, another asks which of several issues the board's filter matches, and one PUT updates
 * a single field. All three paths hang off xboard/issue under gh() and go through the inherited
 * JSON helpers.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.issue.IssueDetailView;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.MatchesBoardResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** The board's issue detail view: {base}/rest/greenhopper/1.0/xboard/issue. */
public class DetailsViewClient extends GreenHopperRestClient<DetailsViewClient>
{
    @Inject
    public DetailsViewClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<IssueDetailView> getIssueDetailsResponse(Long rapidViewId, String issueIdOrKey)
    {
        // The issue reference is sent exactly as given, id or key, while the board id is turned
        // into text.
        return get(gh().path("xboard").path("issue").path("details").queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("issueIdOrKey", issueIdOrKey), IssueDetailView.class);
    }

    /** Which of the issues the board's filter matches. */
    public Response<MatchesBoardResponse> getMatchesBoard(Long rapidViewId, String... issueIdsOrKeys)
    {
        WebResource resource = gh().path("xboard").path("issue").path("matchesBoard").queryParam("rapidViewId", String.valueOf(rapidViewId));
        // Each issue adds another issueIdOrKey parameter, so PROJ-1 and PROJ-2 give
        // issueIdOrKey=PROJ-1&issueIdOrKey=PROJ-2. WebResource.queryParam returns a new resource,
        // hence the reassignment. With no issues, only rapidViewId is sent.
        for (String issueIdOrKey : issueIdsOrKeys)
        {
            resource = resource.queryParam("issueIdOrKey", issueIdOrKey);
        }
        return get(resource, MatchesBoardResponse.class);
    }

    public Response<UpdateFieldResponse> putUpdateFieldResponse(UpdateFieldRequest request)
    {
        return put(gh().path("xboard").path("issue").path("update").path("field"), request, UpdateFieldResponse.class);
    }
}
