/*
 * Replacement, written for this suite, of the test-kit client's saved-filter (search request) control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST searchRequests {"username","jql","name","description","shareString"} -> {"id":"10000"};
 * GET searchRequests?username=u -> [{"id","name","jql","description","jsonShareString"}].
 */
public class SearchRequestControl extends BackdoorControl<SearchRequestControl>
{
    public SearchRequestControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Creates a private filter owned by the user; gives its id. */
    public String createFilter(String username, String jql, String name, String description)
    {
        return createFilter(username, jql, name, description, null);
    }

    /** shareString is the JSON list of share permissions, such as [{"type":"global"}]. */
    public String createFilter(String username, String jql, String name, String description, String shareString)
    {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("jql", jql);
        body.put("name", name);
        body.put("description", description);
        body.put("shareString", shareString);
        final SearchBean created = call(() -> createResource().path("searchRequests").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(body)), SearchBean.class);
        return created.id;
    }

    public List<SearchBean> getOwnedFilters(String username)
    {
        return call(() -> createResource().path("searchRequests").queryParam("username", username).get(ClientResponse.class),
                new TypeToken<List<SearchBean>>() {}.getType());
    }

    public static class SearchBean
    {
        public String id;
        public String name;
        public String jql;
        public String description;
        public String jsonShareString;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getJsonShareString()
        {
            return jsonShareString;
        }
    }
}
