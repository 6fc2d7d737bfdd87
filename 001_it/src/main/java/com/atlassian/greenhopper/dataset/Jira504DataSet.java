package com.atlassian.greenhopper.dataset;

/** A data set from an older host version: the projects FULL and EMPTY and their boards. */
public final class Jira504DataSet
{
    private Jira504DataSet()
    {
    }

    public static final class Projects
    {
        /**
         * The key is what issue keys and URLs use. The name is what pages show.
         */
        public static final DataSetEntity FULL = new DataSetEntity(10000L, "Full", "FULL");
        /**
         * Unlike DefaultDataSet, where EMPTY is 10002, here the EMPTY project is 10001.
         */
        public static final DataSetEntity EMPTY = new DataSetEntity(10001L, "Empty", "EMPTY");

        private Projects()
        {
        }
    }

    public static final class RapidViews
    {
        public static final DataSetEntity ALL = new DataSetEntity(1L, "All");
        public static final DataSetEntity SIMPLIFIED = new DataSetEntity(2L, "Simplified");
        public static final DataSetEntity OWNED_BY_TEST_USER = new DataSetEntity(3L, "Owned by test user");

        private RapidViews()
        {
        }
    }
}
