/*
 * Replacement, written for this suite, of the host's administration home page object (outside
 * code that no registry serves): {base}/secure/admin/, marked by #admin-home.
 */
package com.atlassian.jira.pageobjects.pages.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class AdminHomePage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/admin/";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("admin-home"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }
}
