/*
 * Replacement, written for this suite, of the host's project sidebar page object (outside code
 * that no registry serves): .aui-sidebar (with data-project-key), its links a.aui-nav-item with
 * data-link-id and the label in .aui-nav-item-label.
 */
package com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

public class Sidebar
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected Timeouts timeouts;

    private final String projectKey;

    public Sidebar()
    {
        this(null);
    }

    public Sidebar(String projectKey)
    {
        this.projectKey = projectKey;
    }

    protected PageElement getSidebarElement()
    {
        return elementFinder.find(projectKey == null ? By.className("aui-sidebar")
                : By.cssSelector(".aui-sidebar[data-project-key='" + projectKey + "']"), TimeoutType.PAGE_LOAD);
    }

    @WaitUntil
    public void waitForSidebar()
    {
        Poller.waitUntilTrue("No sidebar of project " + projectKey, getSidebarElement().timed().isPresent());
    }

    /** The links shown now, in page order. */
    public TimedQuery<List<SidebarLink>> getAllSidebarLinks()
    {
        return Queries.forSupplier(timeouts, () -> getSidebarElement().findAll(By.cssSelector("a.aui-nav-item[data-link-id]")).stream()
                .map(link -> new SidebarLink(link.getAttribute("data-link-id"))).collect(Collectors.toList()), TimeoutType.DEFAULT);
    }

    /** The link with this label; waits for it to show. */
    public SidebarLink getLinkByName(String name)
    {
        final TimedQuery<String> linkId = Queries.forSupplier(timeouts, () -> getSidebarElement()
                .findAll(By.cssSelector("a.aui-nav-item[data-link-id]")).stream()
                .filter(link -> name.equals(link.find(By.className("aui-nav-item-label")).getText().trim()))
                .map(link -> link.getAttribute("data-link-id"))
                .findFirst().orElse(null), TimeoutType.DEFAULT);
        return new SidebarLink(Poller.waitUntil("No sidebar link " + name, linkId, Matchers.notNullValue()));
    }

    public class SidebarLink
    {
        private final String id;

        SidebarLink(String id)
        {
            this.id = id;
        }

        private PageElement getLinkElement()
        {
            return getSidebarElement().find(By.cssSelector("a.aui-nav-item[data-link-id='" + id + "']"));
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return getLinkElement().find(By.className("aui-nav-item-label")).getText().trim();
        }

        /** The link's address, read again on each poll. */
        public TimedQuery<String> getUrl()
        {
            return getLinkElement().timed().getAttribute("href");
        }

        public <T> T click(Class<T> pageClass, Object... args)
        {
            getLinkElement().click();
            return pageBinder.bind(pageClass, args);
        }

        @Override
        public String toString()
        {
            return "sidebar link " + id;
        }
    }
}
