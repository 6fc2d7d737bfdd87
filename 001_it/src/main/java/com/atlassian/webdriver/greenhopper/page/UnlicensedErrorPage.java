package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * The error page shown instead of a board page when the boards application is not licensed.
 */
public class UnlicensedErrorPage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        // This is the board's address. isAt tells the error page apart from a board by the error
        // element.
        return "/secure/RapidBoard.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("gh-unlicensed-error")).timed().isVisible();
    }
}
