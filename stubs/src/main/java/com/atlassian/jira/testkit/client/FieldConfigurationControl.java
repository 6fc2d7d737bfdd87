/*
 * Replacement, written for this suite, of the test-kit client's field-configuration control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * PUT fieldConfiguration {"configuration":"Default Field Configuration","field":"priority","hidden":true}.
 */
public class FieldConfigurationControl extends BackdoorControl<FieldConfigurationControl>
{
    public FieldConfigurationControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void hideField(String fieldConfigurationName, String fieldId)
    {
        setHidden(fieldConfigurationName, fieldId, true);
    }

    public void showField(String fieldConfigurationName, String fieldId)
    {
        setHidden(fieldConfigurationName, fieldId, false);
    }

    private void setHidden(String fieldConfigurationName, String fieldId, boolean hidden)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("configuration", fieldConfigurationName);
        body.put("field", fieldId);
        body.put("hidden", hidden);
        call(() -> createResource().path("fieldConfiguration").type(MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class, json(body)));
    }
}
