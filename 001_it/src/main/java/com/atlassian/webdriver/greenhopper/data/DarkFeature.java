package com.atlassian.webdriver.greenhopper.data;

/**
 * Dark features of the boards plug-in that the tests switch on and off through the backdoor.
 * A feature that can be switched off in an emergency has a second key for that.
 */
public enum DarkFeature
{
    /**
     * Each key is the string sent to the backdoor when switching the feature.
     */
    EDITABLE_DETAILS_VIEW("gh.detailview.editable"),
    BURNUP_CHART_ENABLED("gh.burnup.chart"),
    GLOBAL_BOARD_NAVIGATION_DISABLED("gh.global.board.navigation.disabled"),
    SCRUM_PLAN_BACKLOG_STICKY_HEADER_DISABLED("gh.scrum.plan.backlog.sticky.header.disabled"),
    KAN_PLAN("gh.kanplan"),
    REST_AWARE_SPRINT_FIELD("gh.rest.aware.sprint.field");

    private static final String EMERGENCY_DISABLED_SUFFIX = ".emergency.disabled";

    private final String key;

    DarkFeature(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    public String getEmergencyDisabledKey()
    {
        // The emergency key is the key with the suffix appended, e.g. gh.kanplan gives
        // gh.kanplan.emergency.disabled.
        return key + EMERGENCY_DISABLED_SUFFIX;
    }
}
