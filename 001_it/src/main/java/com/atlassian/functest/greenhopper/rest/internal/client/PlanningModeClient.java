/*
 * Reads what a board's plan mode shows: backlog data, the kanban backlog, versions, epics, a
 * single issue and a sprint's actions. It also dismisses one onboarding. Every read goes through
 * plan(), which joins xboard/plan with the given segments and appends the board id, so each
 * request carries rapidViewId. The onboarding PUT takes no board.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.KanbanPlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintActionsResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import java.util.Set;

import javax.inject.Inject;

/** The plan mode's data: {base}/rest/greenhopper/1.0/xboard/plan. */
public class PlanningModeClient extends GreenHopperRestClient<PlanningModeClient>
{
    @Inject
    public PlanningModeClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Appends segments in order, so ("backlog", "data") gives
     * xboard/plan/backlog/data?rapidViewId=... Further query parameters can be chained onto the
     * result.
     */
    private WebResource plan(Long rapidViewId, String... segments)
    {
        WebResource resource = gh().path("xboard").path("plan");
        for (String segment : segments)
        {
            resource = resource.path(segment);
        }
        return resource.queryParam("rapidViewId", String.valueOf(rapidViewId));
    }

    public Response<PlanningData> getData(Long rapidViewId)
    {
        return get(plan(rapidViewId, "backlog", "data"), PlanningData.class);
    }

    /** The plan data with quick filters and a text query applied. */
    public Response<PlanningData> getData(Long rapidViewId, Set<Long> activeQuickFilterIds, String query)
    {
        // The text query is always added. Each active quick filter then adds one
        // activeQuickFilters parameter, so {3, 7} gives activeQuickFilters=3&activeQuickFilters=7.
        // An empty set adds none, and a null set throws NullPointerException in the loop.
        WebResource resource = plan(rapidViewId, "backlog", "data").queryParam("query", query);
        for (Long quickFilterId : activeQuickFilterIds)
        {
            resource = resource.queryParam("activeQuickFilters", String.valueOf(quickFilterId));
        }
        return get(resource, PlanningData.class);
    }

    /** The kanban backlog's data. */
    public Response<KanbanPlanningData> getKanplanData(Long rapidViewId)
    {
        return get(plan(rapidViewId, "kanban", "data"), KanbanPlanningData.class);
    }

    /** The plan data holding the versions panel's data only. */
    public Response<PlanningData> getVersions(Long rapidViewId)
    {
        return get(plan(rapidViewId, "backlog", "versions"), PlanningData.class);
    }

    public Response<PlanningData.EpicData> getEpics(Long rapidViewId)
    {
        return get(plan(rapidViewId, "backlog", "epics"), PlanningData.EpicData.class);
    }

    public Response<RapidBoardIssue> getIssue(Long rapidViewId, Long issueId)
    {
        // issueId here, like sprintId below, is sent as a further query parameter alongside
        // rapidViewId.
        return get(plan(rapidViewId, "issue").queryParam("issueId", String.valueOf(issueId)), RapidBoardIssue.class);
    }

    public Response<SprintActionsResponse> getSprintActions(Long rapidViewId, Long sprintId)
    {
        return get(plan(rapidViewId, "sprint", "actions").queryParam("sprintId", String.valueOf(sprintId)), SprintActionsResponse.class);
    }

    /** Dismisses the sprint goal onboarding for the current user, so it no longer covers the backlog. */
    public Response<Void> closeSprintGoalOnboarding()
    {
        // Built without plan(), so no rapidViewId is sent, and the null body goes out as {}.
        return put(gh().path("xboard").path("plan").path("onboarding").path("sprintGoal"), null, Void.class);
    }
}
