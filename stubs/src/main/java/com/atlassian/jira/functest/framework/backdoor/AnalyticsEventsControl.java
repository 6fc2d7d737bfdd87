/*
 * Replacement, written for this suite, of the func-test framework's analytics-events control: the events the host recorded (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;
import java.util.Map;

/**
 * GET analyticsEvents?name=x -> [{"name":"x","properties":{...}}] (oldest first); DELETE analyticsEvents forgets them all.
 */
public class AnalyticsEventsControl extends BackdoorControl<AnalyticsEventsControl>
{
    public AnalyticsEventsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void clear()
    {
        call(() -> createResource().path("analyticsEvents").delete(ClientResponse.class));
    }

    @SuppressWarnings("rawtypes")
    public List<Map> matchEvents(String name)
    {
        return call(() -> createResource().path("analyticsEvents").queryParam("name", name).get(ClientResponse.class),
                new TypeToken<List<Map>>() {}.getType());
    }
}
