/*
 * Replacement, written for this suite, of the test-kit client's application-properties control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * PUT applicationProperties/option/{key} {"value":true}; GET applicationProperties/string/{key} -> {"value":"text"}.
 */
public class ApplicationPropertiesControl extends BackdoorControl<ApplicationPropertiesControl>
{
    public ApplicationPropertiesControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public ApplicationPropertiesControl setOption(String key, boolean value)
    {
        call(() -> createResource().path("applicationProperties").path("option").path(key).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("value", value))));
        return this;
    }

    /** The text property, or null when the host has none by that key. */
    public String getString(String key)
    {
        final Value value = call(() -> createResource().path("applicationProperties").path("string").path(key).get(ClientResponse.class), Value.class);
        return value == null ? null : value.value;
    }

    static class Value
    {
        String value;
    }
}
