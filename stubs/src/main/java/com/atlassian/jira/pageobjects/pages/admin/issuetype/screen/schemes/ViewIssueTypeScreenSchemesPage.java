/*
 * Replacement, written for this suite, of the host's issue type screen schemes admin page object
 * (outside code that no registry serves): {base}/secure/admin/ViewIssueTypeScreenSchemes.jspa,
 * rows of table#issue-type-screen-schemes-table with .scheme-name and .scheme-description.
 */
package com.atlassian.jira.pageobjects.pages.admin.issuetype.screen.schemes;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

public class ViewIssueTypeScreenSchemesPage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/admin/ViewIssueTypeScreenSchemes.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("issue-type-screen-schemes-table"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    public List<IssueTypeScreenSchemeItem> getIssueTypeScreenSchemes()
    {
        return elementFinder.find(By.id("issue-type-screen-schemes-table")).findAll(By.cssSelector("tbody tr")).stream()
                .map(row -> new IssueTypeScreenSchemeItem(row.find(By.className("scheme-name")).getText().trim(),
                        row.find(By.className("scheme-description")).getText().trim()))
                .collect(Collectors.toList());
    }

    /** A listed scheme; two are equal when their names are. */
    public static class IssueTypeScreenSchemeItem
    {
        private final String name;
        private final String description;

        public IssueTypeScreenSchemeItem(String name, String description)
        {
            this.name = name;
            this.description = description;
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof IssueTypeScreenSchemeItem && Objects.equals(name, ((IssueTypeScreenSchemeItem) o).name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(name);
        }

        @Override
        public String toString()
        {
            return name + " (" + description + ")";
        }
    }
}
