/*
 * Replacement, written for this suite, of the test-kit client's feature-flag key (outside code
 * that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.model;

import java.util.Objects;

public final class FeatureFlag
{
    private final String featureKey;

    private FeatureFlag(String featureKey)
    {
        this.featureKey = Objects.requireNonNull(featureKey);
    }

    public static FeatureFlag featureFlag(String featureKey)
    {
        return new FeatureFlag(featureKey);
    }

    public String featureKey()
    {
        return featureKey;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FeatureFlag && ((FeatureFlag) o).featureKey.equals(featureKey);
    }

    @Override
    public int hashCode()
    {
        return featureKey.hashCode();
    }

    @Override
    public String toString()
    {
        return featureKey;
    }
}
