/*
 * Replacement, written for this suite, of the host's issue types admin page object (outside code
 * that no registry serves): {base}/secure/admin/ViewIssueTypes.jspa, rows of table#issue-types-table
 * with the name in .issue-type-name.
 */
package com.atlassian.jira.pageobjects.pages.admin.issuetype;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

public class ViewIssueTypesPage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/admin/ViewIssueTypes.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("issue-types-table"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    public List<IssueType> getIssueTypes()
    {
        return elementFinder.find(By.id("issue-types-table")).findAll(By.cssSelector("tbody tr")).stream()
                .map(row -> new IssueType(row.find(By.className("issue-type-name")).getText().trim()))
                .collect(Collectors.toList());
    }

    public static class IssueType
    {
        private final String name;

        IssueType(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }
}
