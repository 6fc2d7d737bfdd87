package com.atlassian.greenhopper.dataset;

/**
 * What test-data.zip holds: the projects FULL, SCRUM and EMPTY, the boards below (the kanban
 * boards ALL, ALL_RANK and TEST, the scrum board ASD) and the saved filter ALL.
 */
public final class DefaultDataSet
{
    public static final Long EPIC_ISSUE_TYPE_ID = 6L;
    public static final Long EPIC_DONE_STATUS_ID = 10002L;
    public static final Long FULL_1_ID = 10000L;

    public static final Long SPRINT_CUSTOM_FIELD_ID = 10320L;
    public static final Long EPIC_LINK_CUSTOM_FIELD_ID = 10420L;
    public static final Long EPIC_LABEL_CUSTOM_FIELD_ID = 10421L;
    public static final Long EPIC_STATUS_CUSTOM_FIELD_ID = 10422L;
    public static final Long EPIC_COLOR_CUSTOM_FIELD_ID = 10423L;
    /**
     * Same id as EmptyJiraDataSet.RANK_CUSTOM_FIELD_ID (10520), under another name.
     */
    public static final Long GLOBAL_RANK_FIELD_ID = 10520L;
    /**
     * A field key in the host's "customfield_<id>" form, not a bare numeric id like the constants
     * above.
     */
    public static final String STORY_POINTS_CUSTOM_FIELD_ID_STRING = "customfield_10002";

    /** Every board of the data set, kanban first; index 3 is the scrum board ASD. */
    public static final Long[] RAPID_VIEW_IDS = { 1L, 2L, 3L, 4L };
    /**
     * Must stay equal to RAPID_VIEW_IDS[3] and RapidViews.ASD.id. Change all three together.
     */
    public static final Long SCRUM_BOARD_ID = 4L;

    private DefaultDataSet()
    {
    }

    public static final class RapidViews
    {
        /**
         * Board ids 1 to 4 follow the order of RAPID_VIEW_IDS.
         */
        public static final DataSetEntity ALL = new DataSetEntity(1L, "All");
        public static final DataSetEntity ALL_RANK = new DataSetEntity(2L, "All Rank");
        public static final DataSetEntity TEST = new DataSetEntity(3L, "Test");
        public static final DataSetEntity ASD = new DataSetEntity(4L, "ASD");

        private RapidViews()
        {
        }
    }

    public static final class Projects
    {
        /**
         * Project ids 10000 to 10002 coincide with the role ids and with EPIC_DONE_STATUS_ID. Pick
         * the constant by meaning, not by value.
         */
        public static final Long FULL_PROJECT_ID = 10000L;
        public static final Long SCRUM_PROJECT_ID = 10001L;
        public static final Long EMPTY_PROJECT_ID = 10002L;

        private Projects()
        {
        }
    }

    public static final class SavedFilters
    {
        /**
         * A filter id, separate from board ids: the board ALL is 1 and this filter is 10000.
         */
        public static final DataSetEntity ALL = new DataSetEntity(10000L, "All");

        private SavedFilters()
        {
        }
    }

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
