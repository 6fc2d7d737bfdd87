/*
 * Replacement, written for this suite, of the host's projects list page object (outside code that
 * no registry serves): {base}/secure/project/ViewProjects.jspa, rows of table#project-list with
 * data-project-key and the name in .project-name.
 */
package com.atlassian.jira.pageobjects.project;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class ViewProjectsPage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/project/ViewProjects.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("project-list"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** The listed project with this key, or null. */
    public ProjectRow findProject(String projectKey)
    {
        for (PageElement row : elementFinder.find(By.id("project-list")).findAll(By.cssSelector("tr[data-project-key]")))
        {
            if (projectKey.equals(row.getAttribute("data-project-key")))
            {
                return new ProjectRow(projectKey, row.find(By.className("project-name")).getText().trim());
            }
        }
        return null;
    }

    public static class ProjectRow
    {
        private final String key;
        private final String name;

        ProjectRow(String key, String name)
        {
            this.key = key;
            this.name = name;
        }

        public String getKey()
        {
            return key;
        }

        public String getName()
        {
            return name;
        }
    }
}
