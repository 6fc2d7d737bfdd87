package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** The boards plug-in's optional features: {base}/rest/greenhopper/1.0/feature. */
public class FeaturesClient extends GreenHopperRestClient<FeaturesClient>
{
    @Inject
    public FeaturesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> putParallelSprintsToggle(boolean enabled)
    {
        // This toggle is sent with PUT, unlike the two below, which POST; each body is {"enabled":
        // true} or {"enabled": false}.
        return put(gh().path("feature").path("parallelsprints"), ImmutableMap.of("enabled", enabled), Void.class);
    }

    /** Shows or hides the days-in-column dots on cards. */
    public Response<Void> postDaysInColumnToggle(boolean enabled)
    {
        return post(gh().path("feature").path("daysincolumn"), ImmutableMap.of("enabled", enabled), Void.class);
    }

    /** Limits the sprint field's suggestions to the sprints relevant to the issue. */
    public Response<Void> postRelevantSprintsToggle(boolean enabled)
    {
        return post(gh().path("feature").path("relevantsprints"), ImmutableMap.of("enabled", enabled), Void.class);
    }
}
