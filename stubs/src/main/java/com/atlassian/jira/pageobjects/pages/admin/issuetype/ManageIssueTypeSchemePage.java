/*
 * Replacement, written for this suite, of the host's issue type schemes admin page object
 * (outside code that no registry serves): {base}/secure/admin/ManageIssueTypeSchemes!default.jspa,
 * rows of table#issuetypeschemes with the name in .scheme-name and the default issue type in
 * .default-issue-type.
 */
package com.atlassian.jira.pageobjects.pages.admin.issuetype;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class ManageIssueTypeSchemePage extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/admin/ManageIssueTypeSchemes!default.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("issuetypeschemes"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** The scheme with this name, or null. */
    public IssueTypeSchemeRow getSchemeForName(String name)
    {
        for (PageElement row : elementFinder.find(By.id("issuetypeschemes")).findAll(By.cssSelector("tbody tr")))
        {
            if (name.equals(row.find(By.className("scheme-name")).getText().trim()))
            {
                return new IssueTypeSchemeRow(row);
            }
        }
        return null;
    }

    public static class IssueTypeSchemeRow
    {
        private final PageElement row;

        IssueTypeSchemeRow(PageElement row)
        {
            this.row = row;
        }

        public String getName()
        {
            return row.find(By.className("scheme-name")).getText().trim();
        }

        public String getDefaultIssueType()
        {
            return row.find(By.className("default-issue-type")).getText().trim();
        }
    }
}
