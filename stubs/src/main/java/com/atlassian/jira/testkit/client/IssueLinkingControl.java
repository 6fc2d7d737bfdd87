/*
 * Replacement, written for this suite, of the test-kit client's issue-linking control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * PUT issueLinking {"enabled":true}.
 */
public class IssueLinkingControl extends BackdoorControl<IssueLinkingControl>
{
    public IssueLinkingControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void enable()
    {
        call(() -> createResource().path("issueLinking").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("enabled", true))));
    }
}
