/*
 * Replacement, written for this suite, of the test-kit client's custom-fields control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * GET customFields -> [{"id":"customfield_10000","name","untranslatedName","description","type","searcher"}]; GET customFields/{id};
 * POST customFields {"name","description","type","searcher"} -> {"id":"customfield_10100",...}; DELETE customFields/{id}.
 */
public class CustomFieldsControl extends BackdoorControl<CustomFieldsControl>
{
    public CustomFieldsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public List<CustomFieldResponse> getCustomFields()
    {
        return call(() -> createResource().path("customFields").get(ClientResponse.class), new TypeToken<List<CustomFieldResponse>>() {}.getType());
    }

    public CustomFieldResponse getCustomField(String customFieldId)
    {
        return call(() -> createResource().path("customFields").path(customFieldId).get(ClientResponse.class), CustomFieldResponse.class);
    }

    /** Creates a global custom field of the type's full key; a null searcher takes the type's default. Gives its id. */
    public String createCustomField(String name, String description, String type, String searcher)
    {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("description", description);
        body.put("type", type);
        body.put("searcher", searcher);
        final CustomFieldResponse created = call(() -> createResource().path("customFields").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)), CustomFieldResponse.class);
        return created.id;
    }

    public void deleteCustomField(String customFieldId)
    {
        call(() -> createResource().path("customFields").path(customFieldId).delete(ClientResponse.class));
    }
}
