/*
 * Reads, creates, updates, deletes and reorders the query swimlanes of one board, with every path
 * built by swimlanes() from the board id. selfUri builds a swimlane's address the same way, so
 * that a MoveModel can name the swimlane to move after.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.MoveModel;
import com.atlassian.functest.greenhopper.rest.internal.model.Swimlane;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** A board's query swimlanes: {base}/rest/greenhopper/1.0/swimlanes/{rapidViewId}. */
public class SwimlaneClient extends GreenHopperRestClient<SwimlaneClient>
{
    @Inject
    public SwimlaneClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource swimlanes(Long rapidViewId)
    {
        return gh().path("swimlanes").path(String.valueOf(rapidViewId));
    }

    public Response<Swimlane> getSwimlane(Long rapidViewId, Long swimlaneId)
    {
        return get(swimlanes(rapidViewId).path(String.valueOf(swimlaneId)), Swimlane.class);
    }

    public Response<Swimlane> postSwimlane(Long rapidViewId, Swimlane swimlane)
    {
        return post(swimlanes(rapidViewId), swimlane, Swimlane.class);
    }

    public Response<Swimlane> putSwimlane(Long rapidViewId, Long swimlaneId, Swimlane swimlane)
    {
        return put(swimlanes(rapidViewId).path(String.valueOf(swimlaneId)), swimlane, Swimlane.class);
    }

    public Response<Void> deleteSwimlane(Long rapidViewId, Long swimlaneId)
    {
        return delete(swimlanes(rapidViewId).path(String.valueOf(swimlaneId)), Void.class);
    }

    /** Moves the swimlane after the one the model's URI names. */
    public Response<Void> postMoveSwimlane(Long rapidViewId, Long swimlaneId, MoveModel move)
    {
        // The swimlane being moved is named in the path; its new place comes from the body.
        return post(swimlanes(rapidViewId).path(String.valueOf(swimlaneId)).path("move"), move, Void.class);
    }

    /** The URI of a swimlane, as a move names it. */
    public String selfUri(Long rapidViewId, Long swimlaneId)
    {
        // Only the URI is built and no request is sent, so it does not check that the swimlane
        // exists.
        return swimlanes(rapidViewId).path(String.valueOf(swimlaneId)).getURI().toString();
    }
}
