/*
 * Replacement, written for this suite, of the test-kit client's site dark-feature REST client
 * (outside code that no registry serves). It switches a dark feature for the whole site through
 * the same host resource as the backdoor's DarkFeaturesControl, {base}/rest/backdoor/1.0/darkFeatures.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

public class SiteDarkFeaturesClient extends BackdoorControl<SiteDarkFeaturesClient>
{
    public SiteDarkFeaturesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> put(String featureKey, boolean enabled)
    {
        return toResponse(() -> createResource().path("darkFeatures").path(featureKey).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, GSON.toJson(Collections.singletonMap("enabled", enabled))));
    }
}
