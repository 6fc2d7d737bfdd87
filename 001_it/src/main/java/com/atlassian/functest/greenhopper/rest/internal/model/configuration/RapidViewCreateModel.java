package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** What the board creation dialog may offer the user. */
public class RapidViewCreateModel
{
    /**
     * Both flags are primitives, so they read false until set.
     */
    public boolean canSeeSavedFilters;
    public boolean canCreateProject;
}
