/*
 * Edits a board's working-day calendar under "rapidviewconfig/workingdays": the weekly pattern,
 * single non-working dates, and a read of the resulting work rates over a time span. Every method
 * returns the raw Response for the caller to check. putWeekdays takes no separate board id, unlike
 * the date and rate calls, which name the board explicitly.
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.WorkRateData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays.WeekDaysModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** A board's working days: {base}/rest/greenhopper/1.0/rapidviewconfig/workingdays. */
public class WorkingDaysClient extends GreenHopperRestClient<WorkingDaysClient>
{
    @Inject
    public WorkingDaysClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<WeekDaysModel> putWeekdays(WeekDaysModel weekDays)
    {
        // The model is sent whole, and the reply is parsed back into the same model type.
        return put(gh().path("rapidviewconfig").path("workingdays").path("weekdays"), weekDays, WeekDaysModel.class);
    }

    /** Adds a non-working date, given as yyyy-MM-dd. */
    public Response<Void> postAddNonWorkingDay(Long rapidViewId, String isoDate)
    {
        return post(gh().path("rapidviewconfig").path("workingdays").path("nonworkingday"),
                ImmutableMap.of("rapidViewId", rapidViewId, "iso8601Date", isoDate), Void.class);
    }

    public Response<Void> postRemoveNonWorkingDay(Long rapidViewId, String isoDate)
    {
        // Despite the method's name, this sends a DELETE, with the board and date as query
        // parameters instead of a body. The date string is passed unchanged.
        return delete(gh().path("rapidviewconfig").path("workingdays").path("nonworkingday")
                .queryParam("rapidViewId", String.valueOf(rapidViewId)).queryParam("iso8601Date", isoDate), Void.class);
    }

    /** The work rates between the two instants, in epoch millis. */
    public Response<WorkRateData> getRates(Long rapidViewId, long startTime, long endTime)
    {
        // Both instants go out as decimal strings of the longs; for example, 0 and 86400000 span
        // the first day after the epoch.
        return get(gh().path("rapidviewconfig").path("workingdays").path("rates")
                .queryParam("rapidViewId", String.valueOf(rapidViewId))
                .queryParam("startTime", String.valueOf(startTime))
                .queryParam("endTime", String.valueOf(endTime)), WorkRateData.class);
    }
}
