package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * A column of one swimlane of the work mode pool.
 */
public class IssueColumn extends AbstractComponent
{
    private final String swimlaneId;
    private final String columnId;

    public IssueColumn(String swimlaneId, String columnId)
    {
        this.swimlaneId = swimlaneId;
        this.columnId = columnId;
    }

    public String getColumnId()
    {
        return columnId;
    }

    /**
     * Scoped to the swimlane first, so a column with the same id in another swimlane is never
     * matched.
     */
    private String selector()
    {
        return "#" + Pool.POOL_ID + " .ghx-swimlane[swimlane-id=" + cssValue(swimlaneId) + "] .ghx-column[data-column-id="
                + cssValue(columnId) + "]";
    }

    private PageElement element()
    {
        return find(selector());
    }

    /** The visible cards, top to bottom. */
    public List<WorkIssue> getIssues()
    {
        return getIssues(false);
    }

    /** @param includeHidden also the cards hidden (e.g. in a collapsed swimlane) */
    public List<WorkIssue> getIssues(boolean includeHidden)
    {
        // Only cards that carry an issue key are counted, in page order.
        return element().findAll(By.cssSelector(".ghx-issue[data-issue-key]")).stream()
                .filter(e -> includeHidden || e.isVisible())
                .map(e -> pageBinder.bind(WorkIssue.class, e.getAttribute("data-issue-key")))
                .collect(Collectors.toList());
    }

    public boolean containsIssue(WorkIssue issue)
    {
        // Checks presence, so a hidden card still counts as contained.
        return element().find(By.cssSelector(".ghx-issue[data-issue-key=" + cssValue(issue.getKey()) + "]")).isPresent();
    }

    public void waitUntilContainsIssue(WorkIssue issue)
    {
        waitUntil(() -> containsIssue(issue));
    }

    /** The "old issues hidden" note of a kanban done column. */
    public PageElement getOldIssuesInfo()
    {
        return element().find(By.className("ghx-old-issues-info"));
    }

    /** Drags the card into this column and waits until the column holds it. */
    public void dragAndDropIssueInto(WorkIssue issue)
    {
        // Returns only when this column holds the card, which covers the board moving it after the
        // drop.
        dragAndDrop(issue.by(), By.cssSelector(selector()));
        waitUntilContainsIssue(issue);
    }

    /**
     * Drags the card onto the drop zone of the given transition in this column and, when the
     * transition asks for a resolution, submits its screen.
     */
    public void dragAndDropIssueToResolveOrClose(WorkIssue issue, String transitionId)
    {
        final WebElement card = web(issue.by());
        // The 500 ms pause comes before the zone lookup below, so the zone must exist by then.
        actions().clickAndHold(card).moveByOffset(5, 5).moveToElement(web(By.cssSelector(selector()))).pause(500).perform();
        final By zone = By.cssSelector(".ghx-zone-overlay [data-transition-id=" + cssValue(transitionId) + "]");
        // Without the zone, the card is released over the column itself.
        if (driver.elementExists(zone))
        {
            actions().moveToElement(web(zone)).pause(300).release().perform();
        }
        else
        {
            actions().release().perform();
        }
        final PageElement submit = elementFinder.find(By.id("issue-workflow-transition-submit"));
        // The transition screen is given up to the UI action timeout to show. If it never shows,
        // the drop is taken as needing no screen.
        if (condition(() -> submit.isPresent() && submit.isVisible()).by(timeouts.timeoutFor(TimeoutType.UI_ACTION)))
        {
            submit.click();
            // Waits until the screen has gone before checking the column.
            waitUntil(() -> !submit.isPresent());
        }
        waitUntilContainsIssue(issue);
    }
}
