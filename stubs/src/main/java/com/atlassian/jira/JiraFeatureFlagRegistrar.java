/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira;

import com.atlassian.jira.config.FeatureFlag;

/** The host's own feature flags. */
public final class JiraFeatureFlagRegistrar
{
    /** Lets an admin rename the boards' terms (sprint, epic). */
    public static final FeatureFlag TERMINOLOGY_CHANGES = new FeatureFlag("com.atlassian.jira.terminology.changes");

    private JiraFeatureFlagRegistrar()
    {
    }
}
