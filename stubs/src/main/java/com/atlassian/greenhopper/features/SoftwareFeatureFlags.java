/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.features;

/** The boards plug-in's feature flags, by the dark-feature key that switches each on. */
public enum SoftwareFeatureFlags
{
    SPRINT_AUTO_MANAGEMENT("com.atlassian.jira.agile.darkfeature.sprint.auto.management");

    private final String featureKey;

    SoftwareFeatureFlags(String featureKey)
    {
        this.featureKey = featureKey;
    }

    public String featureKey()
    {
        return featureKey;
    }
}
