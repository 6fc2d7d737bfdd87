/*
 * Calls the sprint list of the team-calendar integration. getSprintListResource builds the URL
 * with whichever of jql and filterId are given. getSprintList sends a GET that accepts JSON to
 * that URL and maps the answer to TeamCalendarsSprintList.
 */
package com.atlassian.functest.greenhopper.rest.integration.client;

import com.atlassian.functest.greenhopper.rest.integration.model.TeamCalendarsSprintList;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

/**
 * The team-calendar integration: GET {base}/rest/greenhopper/1.0/integration/teamcalendars/sprint/list
 * ?jql=...|filterId=... -> the matching sprints; 400 without either, or for bad ones.
 */
public class TeamCalendarsClient extends RestApiClient<TeamCalendarsClient>
{
    @Inject
    public TeamCalendarsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The list resource with the given query parameters (null ones left out), to call as callers like. */
    public WebResource getSprintListResource(String jql, Long filterId)
    {
        // With both arguments null, the bare list URL comes back, which lets tests see the host's
        // answer when neither is given; with both set, both parameters are sent.
        WebResource resource = base().path("rest").path("greenhopper")
                .path("1.0").path("integration").path("teamcalendars").path("sprint").path("list");
        if (jql != null)
        {
            resource = resource.queryParam("jql", jql);
        }
        if (filterId != null)
        {
            // The filter id is sent as its decimal text, e.g. 10000L becomes "10000".
            resource = resource.queryParam("filterId", String.valueOf(filterId));
        }
        return resource;
    }

    public Response<TeamCalendarsSprintList> getSprintList(String jql, Long filterId)
    {
        // The request is built and sent inside the supplier handed to toResponse, not before the
        // call.
        return toResponse(() -> getSprintListResource(jql, filterId).accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class),
                TeamCalendarsSprintList.class);
    }
}
