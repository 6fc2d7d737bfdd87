package com.atlassian.greenhopper.dataset;

/** What cfhtml-data.zip holds: the board CFHTML, whose issues have custom fields holding HTML. */
public final class CustomFieldHTMLDataSet
{
    private CustomFieldHTMLDataSet()
    {
    }

    public static final class RapidViews
    {
        /**
         * Valid only after restoring this data set. Other data sets also use board id 1, for other
         * boards.
         */
        public static final DataSetEntity CFHTML = new DataSetEntity(1L, "CFHTML");

        private RapidViews()
        {
        }
    }
}
