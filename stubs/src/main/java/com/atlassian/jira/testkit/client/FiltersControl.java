/*
 * Replacement, written for this suite, of the test-kit client's filters control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST filters {"jql":"","name":"filterName","favourite":true} (owned by the logged-in user) -> {"id":"10000"}.
 */
public class FiltersControl extends BackdoorControl<FiltersControl>
{
    public FiltersControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Gives the new filter's id. */
    public String createFilter(String jql, String name, boolean favourite)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("jql", jql);
        body.put("name", name);
        body.put("favourite", favourite);
        final Created created = call(() -> createResource().path("filters").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)), Created.class);
        return created.id;
    }

    static class Created
    {
        String id;
    }
}
