/*
 * Replacement, written for this suite, of the test-kit client's screens control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST screens/fields {"screen":"Default Screen","field":"Sprint"}; DELETE screens/fields?screen=&field=;
 * GET screens/{id} -> {"id":10000,"name":"Default Screen","fields":["Summary","Sprint"]}.
 */
public class ScreensControl extends BackdoorControl<ScreensControl>
{
    public ScreensControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Adds the field, by name, to the first tab of the screen, by name. */
    public ScreensControl addFieldToScreen(String screenName, String fieldName)
    {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("screen", screenName);
        body.put("field", fieldName);
        call(() -> createResource().path("screens").path("fields").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(body)));
        return this;
    }

    public ScreensControl removeFieldFromScreen(String screenName, String fieldName)
    {
        call(() -> createResource().path("screens").path("fields").queryParam("screen", screenName).queryParam("field", fieldName)
                .delete(ClientResponse.class));
        return this;
    }

    public Screen getScreen(String screenId)
    {
        return call(() -> createResource().path("screens").path(screenId).get(ClientResponse.class), Screen.class);
    }

    public static class Screen
    {
        public Long id;
        public String name;
        public List<String> fields;

        public List<String> getFields()
        {
            return fields;
        }
    }
}
