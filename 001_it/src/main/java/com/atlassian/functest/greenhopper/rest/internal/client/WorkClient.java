/*
 * Reads a board's work mode through GET requests that all start from gh() followed by
 * "xboard/work". Each method returns the unchecked Response, with its status and body, for the
 * caller to assert on. The two getWorkData overloads hit the same "allData" path and differ only
 * by the quick filter parameter. getIssue fetches one card, and getTransitions fetches the
 * transitions for several projects at once.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.WorkTransitionsResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.inject.Inject;

/** The work mode's data: {base}/rest/greenhopper/1.0/xboard/work. */
public class WorkClient extends GreenHopperRestClient<WorkClient>
{
    @Inject
    public WorkClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<WorkData> getWorkData(Long rapidViewId)
    {
        // Long ids go through String.valueOf, so a null id is sent as the text "null" rather than
        // left out.
        return get(gh().path("xboard").path("work").path("allData").queryParam("rapidViewId", String.valueOf(rapidViewId)), WorkData.class);
    }

    /** The work data with a quick filter applied. */
    public Response<WorkData> getWorkData(Long rapidViewId, Long activeQuickFilterId)
    {
        return get(gh().path("xboard").path("work").path("allData").queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("activeQuickFilters", String.valueOf(activeQuickFilterId)), WorkData.class);
    }

    public Response<RapidBoardIssue> getIssue(Long rapidViewId, Long issueId)
    {
        return get(gh().path("xboard").path("work").path("issue").queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("issueId", String.valueOf(issueId)), RapidBoardIssue.class);
    }

    public Response<WorkTransitionsResponse> getTransitions(List<Long> projectIds)
    {
        WebResource resource = gh().path("xboard").path("work").path("transitions");
        // WebResource is immutable and queryParam returns a new resource, so the result must be
        // reassigned. Each id adds its own repeated projectId parameter: [10000, 10001] gives
        // projectId=10000&projectId=10001, and an empty list sends none.
        for (Long projectId : projectIds)
        {
            resource = resource.queryParam("projectId", String.valueOf(projectId));
        }
        return get(resource, WorkTransitionsResponse.class);
    }
}
