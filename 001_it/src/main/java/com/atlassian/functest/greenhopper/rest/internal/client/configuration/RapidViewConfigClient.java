/*
 * Changes a board's settings through requests under "rapidviewconfig", one sub-path per setting,
 * with most bodies built as ImmutableMap literals. Bodies name the board as "id" for name, admins,
 * filter and swimlane strategy, but as "rapidViewId" for statistic, estimation, done cutoff and
 * the two show flags. Only putRapidListConfig checks the status and returns the stored body; the
 * getter and the other setters hand back the raw Response. The overloads of putEstimationConfig
 * and putSwimlaneStrategy reduce typed arguments to the strings the endpoints take.
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.SwimlaneStrategy;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/** A board's configuration: {base}/rest/greenhopper/1.0/rapidviewconfig. */
public class RapidViewConfigClient extends GreenHopperRestClient<RapidViewConfigClient>
{
    @Inject
    public RapidViewConfigClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource config()
    {
        return gh().path("rapidviewconfig");
    }

    public Response<RapidViewEditModel> getEditModel(Long rapidViewId)
    {
        // The board id travels as a query parameter here, unlike the setters, which put it in the
        // JSON body.
        return get(config().path("editmodel").queryParam("rapidViewId", String.valueOf(rapidViewId)), RapidViewEditModel.class);
    }

    public Response<Void> putBoardName(Long rapidViewId, String name)
    {
        // ImmutableMap.of throws NullPointerException on a null value, so a null id or name fails
        // here before any request. The same holds for every ImmutableMap body in this class.
        return put(config().path("name"), ImmutableMap.of("id", rapidViewId, "name", name), Void.class);
    }

    /** Replaces the board's admins with these users and groups. */
    public Response<Void> putBoardAdmins(Long rapidViewId, List<String> userKeys, List<String> groupKeys)
    {
        // The nested maps send {"boardAdmins": {"userKeys": [...], "groupKeys": [...]}}. Both
        // lists must be non-null; an empty list clears that side.
        return put(config().path("boardAdmins"), ImmutableMap.of("id", rapidViewId,
                "boardAdmins", ImmutableMap.of("userKeys", userKeys, "groupKeys", groupKeys)), Void.class);
    }

    public Response<Void> putFilterConfig(Long rapidViewId, Long savedFilterId)
    {
        return put(config().path("filter"), ImmutableMap.of("id", rapidViewId, "savedFilterId", savedFilterId), Void.class);
    }

    /** Saves the column mapping and answers it as stored. */
    public RapidListConfig putRapidListConfig(RapidListConfig rapidListConfig)
    {
        // The whole column mapping is the body, and the error message takes the board from its
        // rapidViewId field. The reply must be exactly 200.
        final Response<RapidListConfig> response = put(config().path("columns"), rapidListConfig, RapidListConfig.class);
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Could not save the columns of board " + rapidListConfig.rapidViewId + ": " + response);
        }
        return response.body;
    }

    public Response<Void> putColumnStatistic(Long rapidViewId, StatisticsField statisticsField)
    {
        return put(config().path("columns").path("statistic"),
                ImmutableMap.of("rapidViewId", rapidViewId, "currentStatisticsField", ImmutableMap.of("id", statisticsField.id)), Void.class);
    }

    public Response<Void> putEstimationConfig(Long rapidViewId, String estimateStatisticId, String trackingStatisticId)
    {
        // A HashMap keeps null statistic ids in the body, which ImmutableMap.of would reject.
        final Map<String, Object> body = new HashMap<>();
        body.put("rapidViewId", rapidViewId);
        body.put("estimateStatisticId", estimateStatisticId);
        body.put("trackingStatisticId", trackingStatisticId);
        return put(config().path("estimation"), body, Void.class);
    }

    /** The statistics by type and field, e.g. ("field", "customfield_10002", "none", null); the ids join them as "type_field". */
    public Response<Void> putEstimationConfig(Long rapidViewId, String estimateType, String estimateFieldId, String trackingType, String trackingFieldId)
    {
        // Worked through, ("field", "customfield_10002", "none", null) gives estimateStatisticId
        // "field_customfield_10002" and trackingStatisticId "none_".
        return putEstimationConfig(rapidViewId, statisticId(estimateType, estimateFieldId), statisticId(trackingType, trackingFieldId));
    }

    private static String statisticId(String type, String fieldId)
    {
        // A null field id becomes the empty string, so the id still ends in "_". A null type gives
        // "null_" through string concatenation.
        return type + "_" + (fieldId == null ? "" : fieldId);
    }

    public Response<Void> putOldDoneCutoff(Long rapidViewId, String oldDoneIssuesCutoff)
    {
        // The cutoff string is passed through unchanged, with no parsing or checking here.
        return put(config().path("oldDoneIssuesCutoff"), ImmutableMap.of("rapidViewId", rapidViewId, "oldDoneIssuesCutoff", oldDoneIssuesCutoff), Void.class);
    }

    public Response<Void> putShowDaysInColumnConfig(Long rapidViewId, boolean showDaysInColumn)
    {
        return put(config().path("showDaysInColumn"), ImmutableMap.of("rapidViewId", rapidViewId, "showDaysInColumn", showDaysInColumn), Void.class);
    }

    public Response<Void> putShowEpicAsPanel(Long rapidViewId, boolean showEpicAsPanel)
    {
        return put(config().path("showEpicAsPanel"), ImmutableMap.of("rapidViewId", rapidViewId, "showEpicAsPanel", showEpicAsPanel), Void.class);
    }

    public Response<Void> putSwimlaneStrategy(Long rapidViewId, SwimlaneStrategy swimlaneStrategy)
    {
        // The enum is reduced to its getValue() string, so both overloads send the same body.
        return putSwimlaneStrategy(rapidViewId, swimlaneStrategy.getValue());
    }

    /** The swimlane strategy by its value, such as "none", "project" or "assignee". */
    public Response<Void> putSwimlaneStrategy(Long rapidViewId, String swimlaneStrategy)
    {
        return put(config().path("swimlaneStrategy"), ImmutableMap.of("id", rapidViewId, "swimlaneStrategyId", swimlaneStrategy), Void.class);
    }
}
