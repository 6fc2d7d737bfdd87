/*
 * Fixed ids of the empty-jira restore, so tests can name its permission scheme, the boards
 * plug-in's custom fields and the default project roles; neither class here can be instantiated.
 */
package com.atlassian.greenhopper.dataset;

/** What empty-jira.zip holds: no project, no board, only the boards plug-in's own fields. */
public final class EmptyJiraDataSet
{
    public static final Long DEFAULT_PERMISSION_SCHEME_ID = 0L;

    public static final Long SPRINT_CUSTOM_FIELD_ID = 10320L;
    public static final Long EPIC_LINK_CUSTOM_FIELD_ID = 10420L;
    public static final Long EPIC_LABEL_CUSTOM_FIELD_ID = 10421L;
    public static final Long EPIC_STATUS_CUSTOM_FIELD_ID = 10422L;
    public static final Long EPIC_COLOR_CUSTOM_FIELD_ID = 10423L;
    /**
     * Same id as DefaultDataSet's GLOBAL_RANK_FIELD_ID; the sprint and epic field ids above also
     * equal their DefaultDataSet counterparts.
     */
    public static final Long RANK_CUSTOM_FIELD_ID = 10520L;

    private EmptyJiraDataSet()
    {
    }

    /** The default project roles. */
    public static final class Roles
    {
        public static final Long USERS_ID = 10000L;
        public static final Long DEVELOPERS_ID = 10001L;
        public static final Long ADMINISTRATORS_ID = 10002L;

        private Roles()
        {
        }
    }
}
