package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

/**
 * Status data of the columns configuration.
 */
public final class ConfigStatus
{
    private ConfigStatus()
    {
    }

    /** The status categories, with the key the page marks each status lozenge with. */
    public enum Categories
    {
        NEW("new"),
        /**
         * The page marks in-progress statuses "indeterminate" and complete ones "done"; these keys
         * feed the category selector.
         */
        IN_PROGRESS("indeterminate"),
        COMPLETE("done");

        private final String key;

        Categories(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }
    }
}
