package com.atlassian.webdriver.greenhopper.util;

/**
 * The AUI flags (pop-up messages) shown in the page's corner; closed the host's way.
 */
public class AUIFlags extends com.atlassian.jira.webtest.webdriver.util.AUIFlags
{
    /** Closes every flag shown, and waits until they have gone. */
    public void closeAll()
    {
        // Delegates to the inherited closeAllFlags.
        closeAllFlags();
    }
}
