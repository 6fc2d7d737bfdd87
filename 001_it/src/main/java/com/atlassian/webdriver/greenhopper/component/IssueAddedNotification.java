package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The message shown when a created issue is not visible on the board, with its "add to sprint"
 * link.
 */
public class IssueAddedNotification extends AbstractComponent
{
    private PageElement message()
    {
        return elementFinder.find(By.cssSelector(".aui-flag[aria-hidden='false'] .aui-message"));
    }

    /**
     * Binding this component waits until the message is visible.
     */
    @WaitUntil
    public void waitUntilShown()
    {
        waitUntil(() -> message().isVisible());
    }

    private PageElement addToSprintLink()
    {
        return message().find(By.className("js-add-to-sprint"));
    }

    public boolean containsAddToSprintLink()
    {
        return addToSprintLink().isPresent();
    }

    /** The key of the one issue the message names. */
    public String getSingleIssueKey()
    {
        // Reads data-issue-key from the first matching link in the message.
        return message().find(By.cssSelector("a.issue-created-key, a[data-issue-key]")).getAttribute("data-issue-key");
    }

    public void clickAddToSprint()
    {
        addToSprintLink().click();
        // The click is done once the message is gone or hidden.
        waitUntil(() -> !message().isPresent() || !message().isVisible());
    }
}
