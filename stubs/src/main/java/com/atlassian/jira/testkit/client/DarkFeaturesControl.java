/*
 * Replacement, written for this suite, of the test-kit client's dark-feature control (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * GET darkFeatures/{key} -> {"key":"k","enabled":true}; PUT darkFeatures/{key} {"enabled":bool}; DELETE darkFeatures/{key} resets to the default.
 */
public class DarkFeaturesControl extends BackdoorControl<DarkFeaturesControl>
{
    public DarkFeaturesControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public boolean isGlobalEnabled(String feature)
    {
        final DarkFeature answer = call(() -> createResource().path("darkFeatures").path(feature).get(ClientResponse.class), DarkFeature.class);
        return answer != null && answer.enabled;
    }

    public boolean isGlobalEnabled(FeatureFlag flag)
    {
        return isGlobalEnabled(flag.featureKey());
    }

    public void enableForSite(String feature)
    {
        setForSite(feature, true);
    }

    public void disableForSite(String feature)
    {
        setForSite(feature, false);
    }

    public void enableForSite(FeatureFlag flag)
    {
        setForSite(flag.featureKey(), true);
    }

    public void disableForSite(FeatureFlag flag)
    {
        setForSite(flag.featureKey(), false);
    }

    public void resetForSite(String feature)
    {
        call(() -> createResource().path("darkFeatures").path(feature).delete(ClientResponse.class));
    }

    public void resetForSite(FeatureFlag flag)
    {
        resetForSite(flag.featureKey());
    }

    private void setForSite(String feature, boolean enabled)
    {
        final String body = GSON.toJson(Collections.singletonMap("enabled", enabled));
        call(() -> createResource().path("darkFeatures").path(feature).type(MediaType.APPLICATION_JSON_TYPE)
                .put(ClientResponse.class, body));
    }

    static class DarkFeature
    {
        String key;
        boolean enabled;
    }
}
