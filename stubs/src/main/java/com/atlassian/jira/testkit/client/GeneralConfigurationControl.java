/*
 * Replacement, written for this suite, of the test-kit client's general-configuration control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * PUT generalConfiguration {"allowUnassigned":false}.
 */
public class GeneralConfigurationControl extends BackdoorControl<GeneralConfigurationControl>
{
    public GeneralConfigurationControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void disallowUnassignedIssues()
    {
        call(() -> createResource().path("generalConfiguration").type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, json(Collections.singletonMap("allowUnassigned", false))));
    }
}
