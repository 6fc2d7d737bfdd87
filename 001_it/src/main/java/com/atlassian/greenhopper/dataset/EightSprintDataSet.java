package com.atlassian.greenhopper.dataset;

/** What eight-complete-sprints.zip holds: one project with eight completed sprints. */
public final class EightSprintDataSet
{
    /**
     * Differs from the epic link field id 10420 of the other data sets. It is valid only with this
     * data set.
     */
    public static final Long EPIC_CUSTOM_FIELD_ID = 10200L;

    private EightSprintDataSet()
    {
    }

    public static final class Projects
    {
        public static final Long PROJECT_ID = 10000L;

        private Projects()
        {
        }
    }
}
