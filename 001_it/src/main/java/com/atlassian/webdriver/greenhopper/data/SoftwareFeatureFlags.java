package com.atlassian.webdriver.greenhopper.data;

import com.atlassian.jira.testkit.client.model.FeatureFlag;

import static com.atlassian.jira.testkit.client.model.FeatureFlag.featureFlag;

/**
 * The boards plug-in's feature flags, switched on and off for the site through the backdoor's
 * dark features. A flag's key with ".disabled" appended switches the feature off.
 */
public final class SoftwareFeatureFlags
{
    /**
     * Every flag key starts with this prefix, e.g. KANPLAN is
     * com.atlassian.jira.agile.darkfeature.kanplan.
     */
    private static final String PREFIX = "com.atlassian.jira.agile.darkfeature.";

    /**
     * Each constant is one flag; adding a flag means adding a constant with its key after the
     * prefix.
     */
    public static final FeatureFlag BURNUP_CHART = featureFlag(PREFIX + "burnup.chart");
    public static final FeatureFlag CLOSED_SPRINT_EDIT_DELETE = featureFlag(PREFIX + "closed.sprint.edit.delete");
    public static final FeatureFlag FUTURE_SPRINT_DATES = featureFlag(PREFIX + "future.sprint.dates");
    public static final FeatureFlag KANBAN_HIDE_OLD_DONE_ISSUES = featureFlag(PREFIX + "kanban.hide.old.done.issues");
    public static final FeatureFlag KANPLAN = featureFlag(PREFIX + "kanplan");
    public static final FeatureFlag KANPLAN_EPICS_AND_VERSIONS = featureFlag(PREFIX + "kanplan.epics.and.versions");
    public static final FeatureFlag SPRINT_AUTO_MANAGEMENT = featureFlag(PREFIX + "sprint.auto.management");
    public static final FeatureFlag SPRINT_GOAL = featureFlag(PREFIX + "sprint.goal");
    public static final FeatureFlag SYNCED_SPRINTS = featureFlag(PREFIX + "synced.sprints");

    /**
     * Holds constants only and is never instantiated.
     */
    private SoftwareFeatureFlags()
    {
    }
}
