/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.config;

/** A feature that the host switches on and off by its key. */
public class FeatureFlag
{
    private final String featureKey;

    public FeatureFlag(String featureKey)
    {
        this.featureKey = featureKey;
    }

    public String featureKey()
    {
        return featureKey;
    }
}
