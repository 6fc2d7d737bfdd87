/*
 * Page object for the host's issue search at /issues/, optionally opened with a JQL query in the
 * address. Binding is confirmed by the visible search bar. Basic and advanced mode are reached
 * through their switcher items, and each switch waits for that mode's input to show before
 * returning, so getJql and getBasicQuery read settled content.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;

/**
 * The host's issue search, in basic (criteria) or advanced (JQL) mode.
 */
public class JiraSearchIssuesPage extends AbstractJiraPage
{
    private static final By SEARCH = By.className("navigator-search");
    private static final By JQL = By.id("advanced-search");

    private final String jql;

    public JiraSearchIssuesPage()
    {
        // An empty query opens the search without JQL; getUrl treats null the same way.
        this("");
    }

    public JiraSearchIssuesPage(String jql)
    {
        this.jql = jql;
    }

    @Override
    public String getUrl()
    {
        // Encodes the query as form data in UTF-8, e.g. project = ABC becomes project+%3D+ABC.
        return jql == null || jql.isEmpty() ? "/issues/?jql=" : "/issues/?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8);
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(SEARCH).timed().isVisible();
    }

    /** The basic search's criteria bar. */
    public PageElement getBasicQuery()
    {
        // Reading the criteria bar has the side effect of switching the page to basic mode.
        switchToBasic();
        return elementFinder.find(By.className("search-criteria"));
    }

    public void switchToAdvanced()
    {
        final PageElement switcher = elementFinder.find(By.cssSelector(".switcher-item[data-id='advanced']"));
        // Clicks the switcher only when it is visible; whether or not it clicked, the wait below
        // still requires the JQL box to show.
        if (switcher.isVisible())
        {
            switcher.click();
        }
        Poller.waitUntilTrue(elementFinder.find(JQL).timed().isVisible());
    }

    private void switchToBasic()
    {
        final PageElement switcher = elementFinder.find(By.cssSelector(".switcher-item[data-id='basic']"));
        if (switcher.isVisible())
        {
            switcher.click();
        }
        Poller.waitUntilTrue(elementFinder.find(By.className("search-criteria")).timed().isVisible());
    }

    /** The JQL of the advanced search box. */
    public TimedQuery<String> getJql()
    {
        // Reads the box's value rather than its text, as the query is typed into an input.
        return elementFinder.find(JQL).timed().getValue();
    }
}
