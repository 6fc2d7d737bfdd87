package com.atlassian.greenhopper.dataset;

/** The data set of the flag-and-comment tests: one scrum board over several projects. */
public final class IssueFlagAndCommentDataSet
{
    private IssueFlagAndCommentDataSet()
    {
    }

    public static final class RapidViews
    {
        /**
         * Board id 1 is reused across data sets. This entry holds only with this data set
         * restored.
         */
        public static final DataSetEntity MULTI_PROJECT_BOARD = new DataSetEntity(1L, "Multi project board");

        private RapidViews()
        {
        }
    }
}
