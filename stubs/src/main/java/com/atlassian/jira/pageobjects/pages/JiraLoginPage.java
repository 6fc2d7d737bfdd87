/*
 * Replacement, written for this suite, of the host's login page object (outside code that no
 * registry serves): {base}/login.jsp with form#login-form, fields os_username and os_password
 * and the submit button #login-form-submit.
 */
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class JiraLoginPage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/login.jsp";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("login-form"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** Submits the form and waits until the browser has left the login page. */
    public void login(String username, String password)
    {
        elementFinder.find(By.name("os_username")).clear().type(username);
        elementFinder.find(By.name("os_password")).clear().type(password);
        elementFinder.find(By.id("login-form-submit")).click();
        Poller.waitUntilFalse("Log-in of " + username + " failed", isAt());
    }
}
