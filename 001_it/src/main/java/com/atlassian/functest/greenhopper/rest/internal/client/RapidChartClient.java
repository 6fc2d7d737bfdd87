/*
 * Builds GET requests for each chart of a board, plus one PUT for the velocity setting, all under
 * gh() at rapid/charts/{chart}. Every chart path goes through chart(), which fixes the chart name
 * and the rapidViewId query parameter. The callers then add their own parameters, such as
 * sprintId, epicKey or versionId, and pass the resource to get with the model type to read. Only
 * getBurndownChartModelWithTransformedAuditLog unwraps its response, through
 * RapidViewClient.check, so it throws where the other methods return the raw status and body.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ControlChart;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.CumulativeFlowChart;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicBurndownChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicProgressChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.EpicReportModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.ScopeChangeBurndownModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VelocityChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VersionProgressChartModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.VersionReportModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.Set;

import javax.inject.Inject;

/** A board's reports: {base}/rest/greenhopper/1.0/rapid/charts. */
public class RapidChartClient extends GreenHopperRestClient<RapidChartClient>
{
    @Inject
    public RapidChartClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Ids go through String.valueOf, so a null rapidViewId is sent as the literal text null rather
     * than left out; the same holds for sprintId and versionId below.
     */
    private WebResource chart(String name, Long rapidViewId)
    {
        return gh().path("rapid").path("charts").path(name).queryParam("rapidViewId", String.valueOf(rapidViewId));
    }

    public Response<ScopeChangeBurndownModel> getBurndownChartModel(Long rapidViewId, Long sprintId)
    {
        return get(chart("scopechangeburndownchart", rapidViewId).queryParam("sprintId", String.valueOf(sprintId)), ScopeChangeBurndownModel.class);
    }

    /** The sprint burndown with its open and close events grouped by time; fails when the host refuses. */
    public ScopeChangeBurndownModel getBurndownChartModelWithTransformedAuditLog(Long rapidViewId, Long sprintId)
    {
        // check throws IllegalStateException unless the status is 200 to 299 and a body was read,
        // so transformOpenCloseChanges only ever runs on a real model; for sprint 12 the message
        // begins Could not read the burndown of sprint 12.
        return RapidViewClient.check(getBurndownChartModel(rapidViewId, sprintId), "read the burndown of sprint " + sprintId)
                .transformOpenCloseChanges();
    }

    /** The control chart, narrowed to the quick filters and swimlanes given. */
    public Response<ControlChart> getControlChart(Long rapidViewId, Set<Long> quickFilterIds, Set<Long> swimlaneIds)
    {
        WebResource resource = chart("controlchart", rapidViewId);
        // WebResource.queryParam returns a new resource instead of changing the old one, hence the
        // reassignment; each id adds its own repeated parameter, so quick filters {3, 7} give
        // quickFilterId=3&quickFilterId=7 in the set's iteration order, an empty set adds nothing,
        // and a null set throws NullPointerException here.
        for (Long quickFilterId : quickFilterIds)
        {
            resource = resource.queryParam("quickFilterId", String.valueOf(quickFilterId));
        }
        for (Long swimlaneId : swimlaneIds)
        {
            resource = resource.queryParam("swimlaneId", String.valueOf(swimlaneId));
        }
        return get(resource, ControlChart.class);
    }

    public Response<CumulativeFlowChart> getCumulativeFlowDiagram(Long rapidViewId)
    {
        return get(chart("cumulativeflowdiagram", rapidViewId), CumulativeFlowChart.class);
    }

    public Response<EpicReportModel> getEpicChartModel(Long rapidViewId, String epicKey)
    {
        return get(chart("epicreport", rapidViewId).queryParam("epicKey", epicKey), EpicReportModel.class);
    }

    public Response<EpicProgressChartModel> getEpicProgressChart(Long rapidViewId, String epicKey)
    {
        return get(chart("epicprogresschart", rapidViewId).queryParam("epicKey", epicKey), EpicProgressChartModel.class);
    }

    public Response<EpicBurndownChartModel> getEpicBurndownChart(Long rapidViewId, String epicKey)
    {
        return get(chart("epicburndownchart", rapidViewId).queryParam("epicKey", epicKey), EpicBurndownChartModel.class);
    }

    public Response<VelocityChartModel> getVelocityChartModel(Long rapidViewId)
    {
        return get(chart("velocity", rapidViewId), VelocityChartModel.class);
    }

    public Response<VersionReportModel> getVersionReportModel(Long rapidViewId, Long versionId)
    {
        return get(chart("versionreport", rapidViewId).queryParam("versionId", String.valueOf(versionId)), VersionReportModel.class);
    }

    public Response<VersionProgressChartModel> getVersionProgressChart(Long rapidViewId, Long versionId)
    {
        return get(chart("versionprogresschart", rapidViewId).queryParam("versionId", String.valueOf(versionId)), VersionProgressChartModel.class);
    }

    /** How many completed sprints the velocity chart shows at most. */
    public Response<Void> setVelocityMaxSprintNumber(int maxSprints)
    {
        // Unlike the charts, this path carries no rapidViewId and does not go through chart(); the
        // count travels in the JSON body as {"maxSprints": n}.
        return put(gh().path("rapid").path("charts").path("velocity").path("maxSprints"), ImmutableMap.of("maxSprints", maxSprints), Void.class);
    }
}
