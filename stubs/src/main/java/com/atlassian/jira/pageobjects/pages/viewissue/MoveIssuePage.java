/*
 * Replacement, written for this suite, of the host's move-issue wizard page object (outside code
 * that no registry serves): {base}/secure/MoveIssue!default.jspa?key=KEY, the form #move-issue
 * with the target project select #project, the button #next-button for each step and
 * #move-button to move; the browser then shows the moved issue.
 */
package com.atlassian.jira.pageobjects.pages.viewissue;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

public class MoveIssuePage extends AbstractJiraPage
{
    private final String issueKey;

    public MoveIssuePage(String issueKey)
    {
        this.issueKey = issueKey;
    }

    @Override
    public String getUrl()
    {
        return "/secure/MoveIssue!default.jspa?key=" + issueKey;
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("move-issue"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** Picks the target project by its name or key. */
    public MoveIssuePage setNewProject(String project)
    {
        final Select select = new Select(elementFinder.find(By.id("project")).asWebElement());
        select.getOptions().stream()
                .filter(o -> o.getText().trim().equals(project) || project.equals(o.getAttribute("data-project-key")))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No target project " + project))
                .click();
        return this;
    }

    /** Accepts this step and waits for the next one. */
    public MoveIssuePage next()
    {
        elementFinder.find(By.id("next-button")).click();
        return pageBinder.bind(MoveIssuePage.class, issueKey);
    }

    public ViewIssuePage move()
    {
        elementFinder.find(By.id("move-button")).click();
        return pageBinder.bind(ViewIssuePage.class);
    }
}
