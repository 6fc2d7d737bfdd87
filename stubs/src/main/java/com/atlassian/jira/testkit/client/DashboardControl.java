/*
 * Replacement, written for this suite, of the test-kit client's dashboard control (outside code
 * that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * POST dashboards {"owner","name","description","shareString","favourite","editable"} -> {"id":10100,"name":"..."}.
 */
public class DashboardControl extends BackdoorControl<DashboardControl>
{
    public DashboardControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** A new empty dashboard owned by the user; shareString null keeps it private. */
    public Dashboard createDashboard(String owner, String name, String description, String shareString, boolean favourite, boolean editable)
    {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("owner", owner);
        body.put("name", name);
        body.put("description", description);
        body.put("shareString", shareString);
        body.put("favourite", favourite);
        body.put("editable", editable);
        return call(() -> createResource().path("dashboards").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(body)),
                Dashboard.class);
    }

    public static class Dashboard
    {
        public Long id;
        public String name;

        public Long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }
}
