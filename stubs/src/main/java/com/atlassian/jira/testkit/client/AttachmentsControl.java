/*
 * Replacement, written for this suite, of the test-kit client's attachments control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * PUT attachments {"enabled":true}.
 */
public class AttachmentsControl extends BackdoorControl<AttachmentsControl>
{
    public AttachmentsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void enable()
    {
        setEnabled(true);
    }

    public void disable()
    {
        setEnabled(false);
    }

    private void setEnabled(boolean enabled)
    {
        call(() -> createResource().path("attachments").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("enabled", enabled))));
    }
}
