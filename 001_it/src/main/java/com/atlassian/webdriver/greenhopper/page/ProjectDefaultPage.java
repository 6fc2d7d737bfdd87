package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * Where the host sends a user who opens a project: its board when it has one, else the project's
 * own page. Binding waits for either.
 */
public class ProjectDefaultPage extends AbstractJiraPage
{
    private final String projectKey;

    public ProjectDefaultPage(String projectKey)
    {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl()
    {
        return "/browse/" + projectKey;
    }

    @Override
    public TimedCondition isAt()
    {
        // Either the board or a sidebar counts. The second sidebar selector matches any sidebar,
        // so a project key attribute is not required.
        return Conditions.or(elementFinder.find(By.id(RapidBoardPage.BOARD_ID)).timed().isVisible(),
                elementFinder.find(By.cssSelector(".aui-sidebar[data-project-key], .aui-sidebar")).timed().isVisible());
    }

    public String getCurrentUrl()
    {
        return driver.getCurrentUrl();
    }

    /** Binds the page shown as another page object, such as the board or the project's sidebar. */
    public <P> P as(Class<P> pageClass, Object... args)
    {
        // With no arguments, null is passed in place of the argument array.
        return pageBinder.bind(pageClass, args.length == 0 ? null : args);
    }
}
