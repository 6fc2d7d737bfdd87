package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.KanbanPlanModeResourceData;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/** The kanban backlog of a board: {base}/rest/greenhopper/1.0/kanplan/{rapidViewId}. */
public class KanbanPlanModeResourceClient extends GreenHopperRestClient<KanbanPlanModeResourceClient>
{
    @Inject
    public KanbanPlanModeResourceClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Takes the environment from a page-object product, for tests that drive the browser.
     */
    public KanbanPlanModeResourceClient(JiraTestedProduct jira)
    {
        this(jira.environmentData());
    }

    private WebResource kanplan(Long rapidViewId)
    {
        return gh().path("kanplan").path(String.valueOf(rapidViewId));
    }

    /** Turns the backlog on, moving the first column's statuses into it. */
    public Response<Void> autoConvertKanPlan(Long rapidViewId)
    {
        return autoConvertKanPlan(rapidViewId, Void.class);
    }

    /** As above, with the answer read as the given type, such as the errors of a refusal. */
    public <R> Response<R> autoConvertKanPlan(Long rapidViewId, Class<R> bodyType)
    {
        // The null body goes as "{}"; the answer's type is up to the caller.
        return post(kanplan(rapidViewId).path("autoconvert"), null, bodyType);
    }

    /** Turns the backlog off, moving its statuses back to the board. */
    public Response<KanbanPlanModeResourceData.DisableKanPlanData> disbandBacklogColumn(Long rapidViewId)
    {
        // The body is "{}"; the answer lists what disbanding the backlog changed.
        return post(kanplan(rapidViewId).path("disband"), null, KanbanPlanModeResourceData.DisableKanPlanData.class);
    }

    /** Maps the status to the backlog column, which turns the backlog on. */
    public Response<Void> moveStatusToKanPlanColumn(Long rapidViewId, Status status)
    {
        // A HashMap takes null values, which ImmutableMap.of would reject, so a null status puts a
        // null statusId in the body instead of throwing.
        final Map<String, Object> body = new HashMap<>();
        body.put("statusId", status == null ? null : status.id);
        return post(kanplan(rapidViewId).path("movestatus"), body, Void.class);
    }
}
