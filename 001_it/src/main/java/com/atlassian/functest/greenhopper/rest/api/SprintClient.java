package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.bean.SprintCreateJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/** The public sprint resource, {base}/rest/agile/1.0/sprint. */
public class SprintClient extends AbstractAgileClient<SprintClient>
{
    @Inject
    public SprintClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource sprint(long sprintId)
    {
        return agileResource().path("sprint").path(String.valueOf(sprintId));
    }

    /** POST sprint {"name","startDate","endDate","originBoardId","goal"} -> 201 and the sprint. */
    public Response<SprintJson> createSprint(SprintCreateJson sprint)
    {
        return toResponse(() -> post(agileResource().path("sprint"), sprint), SprintJson.class);
    }

    /** A future sprint on the board; fails when the host refuses it. */
    public SprintJson createSprint(String name, long boardId)
    {
        // No issues are given, so this only creates the sprint and leaves it future.
        return createSprint(name, "future", boardId);
    }

    /**
     * A sprint on the board holding the given issues (keys or ids), then moved to the state:
     * "active" starts it (now, for two weeks), "closed" starts and completes it; any other state
     * leaves it future. Fails when the host refuses a step.
     */
    public SprintJson createSprint(String name, String state, long boardId, String... issues)
    {
        // Created without dates, so it starts as a future sprint whatever the target state.
        SprintJson sprint = check(createSprint(SprintCreateJson.builder().setName(name).setOriginBoardId(boardId).build()));
        // No move call is made when no issues are given.
        if (issues.length > 0)
        {
            check(moveIssuesToSprint(sprint.getId(), Arrays.asList(issues)));
        }
        // "closed" also takes this step, because the sprint is started before it is completed.
        if ("active".equals(state) || "closed".equals(state))
        {
            // Truncated to milliseconds so the ISO text has at most three fraction digits. The end
            // is exactly fourteen days after the start, at the same offset.
            final OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS);
            // Reassigned so the returned sprint reflects the last step taken.
            sprint = check(updateSprintPartially(sprint.getId(), SprintJson.builder().setState("active")
                    .setStartDate(now.toString()).setEndDate(now.plusWeeks(2).toString()).build()));
        }
        if ("closed".equals(state))
        {
            sprint = check(updateSprintPartially(sprint.getId(), SprintJson.builder().setState("closed").build()));
        }
        return sprint;
    }

    public Response<SprintJson> getSprint(long sprintId)
    {
        return toResponse(() -> get(sprint(sprintId)), SprintJson.class);
    }

    public Response<SprintJson> getSprint(String self)
    {
        // Reads by the self URL the host gave, not by id.
        return toResponse(() -> get(selfResource(self)), SprintJson.class);
    }

    /** PUT sprint/{id}: a full update, fields not sent become empty. */
    public Response<SprintJson> updateSprint(long sprintId, SprintJson sprint)
    {
        return toResponse(() -> put(sprint(sprintId), sprint), SprintJson.class);
    }

    /** POST sprint/{id}: a partial update, fields not sent stay. */
    public Response<SprintJson> updateSprintPartially(long sprintId, SprintJson sprint)
    {
        return toResponse(() -> post(sprint(sprintId), sprint), SprintJson.class);
    }

    public Response<Void> deleteSprint(long sprintId)
    {
        return toResponse(() -> delete(sprint(sprintId)));
    }

    /** POST sprint/{id}/swap {"sprintToSwapWith":id} -> 204. */
    public Response<Void> swapSprint(long sprintId, long sprintToSwapWith)
    {
        return toResponse(() -> post(sprint(sprintId).path("swap"), ImmutableMap.of("sprintToSwapWith", sprintToSwapWith)));
    }

    /** POST sprint/{id}/issue {"issues":[keys or ids]} -> 204. */
    public Response<Void> moveIssuesToSprint(long sprintId, List<String> issues)
    {
        return toResponse(() -> post(sprint(sprintId).path("issue"), ImmutableMap.of("issues", issues)));
    }

    /** The sprint's issues; jql, expand, fields and paging. */
    public Response<SearchResultsBean> getIssues(long sprintId, PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(sprint(sprintId).path("issue"))), SearchResultsBean.class);
    }

    /**
     * Any 2xx passes and its body is returned, which may be null. Other statuses throw with the
     * response in the message.
     */
    private static <R> R check(Response<R> response)
    {
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("The host refused a sprint set-up step: " + response);
        }
        return response.body;
    }
}
