package com.atlassian.greenhopper.dataset;

/**
 * What active-sprint-data.zip holds: the project PRO ("Project") with its kanban board PROJECT (1)
 * and its scrum board SCRUM (2), the closed sprints 1 and 2, the active sprint 3, the saved filter
 * 10100 and the issues PRO-1 .. PRO-15.
 */
public final class ActiveSprintDataSet
{
    /**
     * These ids must match what the zip restores. Changing one here does not change the data.
     */
    public static final Long PROJECT_ID = 10000L;

    public static final Long SPRINT_CUSTOM_FIELD_ID = 10005L;
    public static final Long EPIC_LINK_CUSTOM_FIELD_ID = 10007L;
    public static final Long EPIC_LABEL_CUSTOM_FIELD_ID = 10009L;

    /** Every issue: PRO-1 .. PRO-15; PRO-10, PRO-11 and PRO-12 are the sub-tasks of PRO-9. */
    public static final String[] ALL_ISSUES = { "PRO-1", "PRO-2", "PRO-3", "PRO-4", "PRO-5", "PRO-6", "PRO-7", "PRO-8", "PRO-9",
            "PRO-10", "PRO-11", "PRO-12", "PRO-13", "PRO-14", "PRO-15" };
    /** The parent issues of the active sprint 3. */
    public static final String[] SPRINT_ISSUES = { "PRO-1", "PRO-2", "PRO-3", "PRO-4", "PRO-9" };
    /**
     * SPRINT_ISSUES plus PRO-10, PRO-11 and PRO-12, the sub-tasks of PRO-9.
     */
    public static final String[] SPRINT_ISSUES_WITH_SUBTASKS = { "PRO-1", "PRO-2", "PRO-3", "PRO-4", "PRO-9", "PRO-10", "PRO-11", "PRO-12" };
    /** The issues of sprint 3 assigned to the admin. */
    public static final String[] ASSIGNED_ISSUES = { "PRO-1", "PRO-3" };
    /** The five backlog issues, a bug first. */
    public static final String[] BACKLOG_ISSUES = { "PRO-8", "PRO-5", "PRO-6", "PRO-7", "PRO-13" };
    /** The backlog stories, each with story points. */
    public static final String[] BACKLOG_STORIES = { "PRO-5", "PRO-6", "PRO-7" };
    /** The unresolved issues outside any sprint. */
    public static final String[] OPEN_ISSUES = { "PRO-8", "PRO-5", "PRO-6", "PRO-7", "PRO-13" };

    private ActiveSprintDataSet()
    {
    }

    public static final class RapidViews
    {
        /**
         * Board ids 1 and 2 as restored, with the names the host shows.
         */
        public static final DataSetEntity PROJECT = new DataSetEntity(1L, "Project");
        public static final DataSetEntity SCRUM = new DataSetEntity(2L, "SCRUM");

        private RapidViews()
        {
        }
    }

    public static final class SavedFilters
    {
        /**
         * The saved filter 10100 from the zip.
         */
        public static final DataSetEntity PROJECT = new DataSetEntity(10100L, "Filter for Project");

        private SavedFilters()
        {
        }
    }
}
