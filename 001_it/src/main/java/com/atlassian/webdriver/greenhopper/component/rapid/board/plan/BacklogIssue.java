package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.AbstractIssue;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

/**
 * An issue row of plan mode (backlog, sprints, kanban selected for development).
 */
public class BacklogIssue extends AbstractIssue<BacklogIssue>
{
    public BacklogIssue(String issueKey)
    {
        super(issueKey);
    }

    @Override
    protected String selector()
    {
        // Scoped to #ghx-backlog. The key is escaped for the attribute selector.
        return "#ghx-backlog .js-issue[data-issue-key=" + cssValue(issueKey) + "]";
    }

    public TimedCondition isVisible()
    {
        // Presence is checked first, so a missing row reads as false.
        return condition(() -> element().isPresent() && element().isVisible());
    }

    /** The twisty of a parent row that shows or hides its sub-tasks. */
    public PageElement getExpander()
    {
        return element().find(By.className("ghx-expander"));
    }

    public BacklogIssue clickOnExpander()
    {
        // Records the state so the wait ends on a change in either direction.
        final boolean expanded = isExpanded();
        getExpander().click();
        waitUntil(() -> isExpanded() != expanded);
        return this;
    }

    public boolean isExpanded()
    {
        // Any row without ghx-closed counts as expanded, including one with no sub-tasks.
        return !element().hasClass("ghx-closed");
    }

    public BacklogIssue selectWithKeyPressed(Keys key)
    {
        clickWith(key, by());
        return this;
    }

    public BacklogIssue ensureIsDeselected()
    {
        // Control-click toggles only this row. The wait runs even when the row was never selected.
        if (isSelected())
        {
            selectWithKeyPressed(Keys.CONTROL);
        }
        waitUntil(() -> !isSelected());
        return this;
    }

    public BacklogIssue ensurePresent()
    {
        waitUntil(this::isPresent);
        return this;
    }

    /** The extra fields the board's card layout adds to the row. */
    public List<PageElement> getExtraFields()
    {
        return element().findAll(By.cssSelector(".ghx-plan-extra-fields .ghx-extra-field"));
    }

    public String getVersionLabel()
    {
        return element().find(By.cssSelector(".ghx-end .aui-label[data-fixversion], .ghx-fixversion")).getText().trim();
    }

    public void expectStatisticBadgeValue(String value)
    {
        // Compares the trimmed badge text exactly. On timeout the message names the issue and the
        // expected value.
        Poller.waitUntilTrue("Statistic badge of " + issueKey + " should read " + value,
                condition(() -> value.equals(element().find(By.cssSelector(".ghx-statistic-badge")).getText().trim())));
    }

    /** Waits until an extra field of the row reads the text (its tooltip or its text). */
    public void expectCardFieldExist(String fieldText, String message)
    {
        // Either the tooltip or the trimmed text may match.
        Poller.waitUntilTrue(message, condition(() -> getExtraFields().stream()
                .anyMatch(f -> fieldText.equals(f.getAttribute("data-tooltip")) || fieldText.equals(f.getText().trim()))));
    }

    /** Drags the row onto another row, to its upper or lower half. */
    private BacklogIssue dragOnto(BacklogIssue target, boolean above)
    {
        final WebElement targetRow = web(target.by());
        // A quarter of the target's height from its centre, up or down. For example, a 40 pixel
        // row gives -10 or +10. Integer division drops the remainder.
        final int offset = targetRow.getSize().getHeight() / 4 * (above ? -1 : 1);
        // The 5 pixel move after the press starts the drag before it heads to the target. A 300 ms
        // pause comes before the release.
        actions().clickAndHold(web(by())).moveByOffset(5, 5).moveToElement(targetRow).moveByOffset(0, offset).pause(300)
                .release().perform();
        return this;
    }

    public BacklogIssue reRankAbove(BacklogIssue target)
    {
        return dragOnto(target, true);
    }

    public BacklogIssue reRankBelow(BacklogIssue target)
    {
        return dragOnto(target, false);
    }

    /** Drags the row into the list of the container and waits until the container holds it. */
    public BacklogIssue addToSprint(AbstractIssueContainer container)
    {
        // Drops on the container as a whole. The wait checks by numeric id.
        dragAndDrop(by(), By.cssSelector(container.containerSelector()));
        waitUntil(() -> container.containsIssue(getId()));
        return this;
    }

    public BacklogIssue addToKanbanSelectedForDevelopmentColumn(KanbanSelectedForDevelopmentContainer container)
    {
        // The same drag as for a sprint into the container's list.
        return addToSprint(container);
    }

    /** Sends the issue to the active sprint with its context menu. */
    public BacklogIssue addToActiveSprint(SprintContainer sprint)
    {
        // Selects first so the context menu opens for this issue.
        select().activateContextMenu().getSendToSprintAction(sprint.getId()).click();
        waitUntil(() -> sprint.containsIssue(getId()));
        return this;
    }
}
