/*
 * Replacement, written for this suite, of the host's view-issue page object (outside code that no
 * registry serves): {base}/browse/KEY, whose #key-val shows the issue key.
 */
package com.atlassian.jira.pageobjects.pages.viewissue;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

public class ViewIssuePage extends AbstractJiraPage
{
    private final String issueKey;

    /** The issue page the browser shows now, whatever its key. */
    public ViewIssuePage()
    {
        this.issueKey = null;
    }

    public ViewIssuePage(String issueKey)
    {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl()
    {
        return "/browse/" + issueKey;
    }

    @Override
    public TimedCondition isAt()
    {
        return issueKey == null
                ? elementFinder.find(By.id("key-val"), TimeoutType.PAGE_LOAD).timed().isPresent()
                : Conditions.forMatcher(elementFinder.find(By.id("key-val"), TimeoutType.PAGE_LOAD).timed().getText(),
                        Matchers.equalTo(issueKey));
    }

    public String getIssueKey()
    {
        return elementFinder.find(By.id("key-val")).getText().trim();
    }
}
