/*
 * Sends a single PUT that overwrites all four dates of a sprint at once.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** Set-up call that rewrites a sprint's dates, which the product's own resources never allow. */
public class SprintBackdoorClient extends GreenHopperRestClient<SprintBackdoorClient>
{
    @Inject
    public SprintBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    // PUT {base}/rest/backdoor/1.0/sprint/{sprintId}/dates {"startDate","activatedDate","endDate","completeDate"} (epoch millis); 204
    public Response<Void> updateDates(Long sprintId, long startDate, long activatedDate, long endDate, long completeDate)
    {
        // The path starts from base() rather than gh(), so it leaves the greenhopper prefix; the
        // four longs are boxed and always sent, so a caller who wants one date changed still
        // passes the other three.
        return put(base().path("rest").path("backdoor").path("1.0").path("sprint").path(String.valueOf(sprintId)).path("dates"),
                ImmutableMap.of("startDate", startDate, "activatedDate", activatedDate, "endDate", endDate, "completeDate", completeDate),
                Void.class);
    }
}
