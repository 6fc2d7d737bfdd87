/*
 * Replacement, written for this suite, of the host's issue navigator page object in JQL mode
 * (outside code that no registry serves): {base}/issues/, the JQL in textarea#advanced-search,
 * the search button #search-button and the results in #issuetable.
 */
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class AdvancedSearch extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/issues/";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("advanced-search"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    public AdvancedSearch enterQuery(String jql)
    {
        elementFinder.find(By.id("advanced-search")).clear().type(jql);
        return this;
    }

    /** Runs the search and waits for its results. */
    public AdvancedSearch submit()
    {
        elementFinder.find(By.id("search-button")).click();
        Poller.waitUntilTrue(elementFinder.find(By.id("issuetable"), TimeoutType.PAGE_LOAD).timed().isPresent());
        return this;
    }

    public String getJQL()
    {
        return elementFinder.find(By.id("advanced-search")).getValue();
    }

    public ToolsMenu toolsMenu()
    {
        return pageBinder.bind(ToolsMenu.class);
    }
}
