/*
 * Reads and drives the context menu of an issue. Binding waits until the menu is visible. Each
 * fixed action is found by the element id its enum constant holds, and send-to-sprint actions are
 * found by sprint id. The getters return elements without waiting, while hasAction and
 * hasSprintAction give timed conditions to poll. Escape closes the menu.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The context menu a right click opens over an issue of a board.
 */
public class IssueContextMenu extends AbstractComponent
{
    /**
     * Each constant holds the DOM id of its menu entry, and that id is the only link between the
     * constant and the page.
     */
    public enum Action
    {
        SEND_TO_TOP_OF_BACKLOG("ghx-issue-ctx-action-send-to-top"),
        SEND_TO_BOTTOM_OF_BACKLOG("ghx-issue-ctx-action-send-to-bottom"),
        SEND_TO_BACKLOG("ghx-issue-ctx-action-send-to-backlog"),
        ADD_FLAG_AND_COMMENT("ghx-issue-ctx-action-flag-comment"),
        REMOVE_FLAG_AND_ADD_COMMENT("ghx-issue-ctx-action-unflag-comment"),
        VIEW_IN_NAVIGATOR("ghx-issue-ctx-action-view-in-navigator"),
        BULK_CHANGE("ghx-issue-ctx-action-bulk-change"),
        SPLIT_ISSUE("ghx-issue-ctx-action-split-issue");

        private final String id;

        Action(String id)
        {
            this.id = id;
        }
    }

    private PageElement menu()
    {
        return elementFinder.find(By.id("ghx-issue-ctx"));
    }

    @WaitUntil
    public void waitUntilVisible()
    {
        waitUntil(() -> menu().isVisible());
    }

    private PageElement action(Action action)
    {
        // Searches only inside the menu, so an element with the same id elsewhere on the page is
        // not matched.
        return menu().find(By.id(action.id));
    }

    public TimedCondition hasAction(Action action)
    {
        return condition(() -> action(action).isPresent());
    }

    public TimedCondition hasSprintAction(String sprintId)
    {
        // Long.valueOf throws NumberFormatException for a non-numeric id when the condition is
        // evaluated; for example, "12" gives 12 but "abc" throws.
        return condition(() -> getSendToSprintAction(Long.valueOf(sprintId)).isPresent());
    }

    public PageElement getSendToSprintAction(Long sprintId)
    {
        // Accepts either markup; for example, sprint 12 matches data-sprint-id='12' or
        // #ghx-issue-ctx-action-send-to-sprint-12.
        return menu().find(By.cssSelector(".js-sprint-action[data-sprint-id='" + sprintId + "'], #ghx-issue-ctx-action-send-to-sprint-" + sprintId));
    }

    public PageElement getSendToTopOfBacklogAction()
    {
        return action(Action.SEND_TO_TOP_OF_BACKLOG);
    }

    public PageElement getSendToBottomOfBacklogAction()
    {
        return action(Action.SEND_TO_BOTTOM_OF_BACKLOG);
    }

    public PageElement getSendToBacklogAction()
    {
        return action(Action.SEND_TO_BACKLOG);
    }

    public PageElement getAddFlagAndCommentAction()
    {
        return action(Action.ADD_FLAG_AND_COMMENT);
    }

    public PageElement getRemoveFlagAndAddCommentAction()
    {
        return action(Action.REMOVE_FLAG_AND_ADD_COMMENT);
    }

    public PageElement getViewInNavigator()
    {
        return action(Action.VIEW_IN_NAVIGATOR);
    }

    public PageElement getSplitIssueAction()
    {
        return action(Action.SPLIT_ISSUE);
    }

    public PageElement getBulkChangeAction()
    {
        return action(Action.BULK_CHANGE);
    }

    public IssueContextMenu scrollToBottom()
    {
        // Scrolls the menu element to its full scroll height, so its last entries come into view
        // before they are clicked.
        driver.executeScript("arguments[0].scrollTop = arguments[0].scrollHeight;", menu().asWebElement());
        return this;
    }

    public void cancelByEscape()
    {
        // The key goes to the page rather than to the menu element; the wait then accepts either
        // removal or hiding of the menu.
        pressKey(Keys.ESCAPE);
        waitUntil(() -> !menu().isPresent() || !menu().isVisible());
    }
}
