/*
 * Drives the columns tab under ghx-config-columns, and binding waits for the pane to be visible.
 * Columns are listed as ConfigColumn components bound by each wrapper's data-column-id. The add
 * and delete methods compare that list's size before and after their click and wait for it to
 * change by one. Statuses are counted by their data attributes. Constraints, the days in column
 * element and the kanban epics toggle are read or set through their elements. The flag methods
 * look at the visible AUI flag for backlog and feedback collector links.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.dialog.AddColumnDialog;
import com.atlassian.webdriver.greenhopper.dialog.AddStatusDialog;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The columns tab of the board configuration: columns, their statuses and constraints, and the
 * kanban backlog options.
 */
public class ColumnsPane extends AbstractComponent
{
    private PageElement pane()
    {
        return elementFinder.find(By.id("ghx-config-columns"));
    }

    @WaitUntil
    public void waitUntilVisible()
    {
        waitUntil(() -> pane().isVisible());
    }

    public List<ConfigColumn> getConfigColumns()
    {
        // Each wrapper's data-column-id becomes the column id, and the list keeps page order.
        return pane().findAll(By.cssSelector(".ghx-column-wrapper[data-column-id]")).stream()
                .map(e -> pageBinder.bind(ConfigColumn.class, e.getAttribute("data-column-id")))
                .collect(Collectors.toList());
    }

    /** The first column that statuses are mapped to (not the unmapped statuses column). */
    public ConfigColumn getFirstMappedColumn()
    {
        // The ghx-unmapped class is used to skip the unmapped column. A pane where every column
        // has that class throws IllegalStateException.
        return getConfigColumns().stream().filter(c -> !c.getElement().hasClass("ghx-unmapped")).findFirst()
                .orElseThrow(() -> new IllegalStateException("No mapped column"));
    }

    /** Adds a column in place; the new column opens with its name editor. */
    public ConfigColumn addColumn()
    {
        // Ids are recorded before the click so the new column can be picked out afterwards as the
        // one whose id is absent here. For example, ids 1, 2, 3 before and 1, 2, 3, 5 after yield
        // column 5.
        final List<String> before = getConfigColumns().stream().map(ConfigColumn::getColumnId).collect(Collectors.toList());
        pane().find(By.className("js-add-column")).click();
        // The wait checks only the count. The id comparison that follows identifies which column
        // appeared.
        waitUntil(() -> getConfigColumns().size() == before.size() + 1);
        return getConfigColumns().stream().filter(c -> !before.contains(c.getColumnId())).findFirst()
                .orElseThrow(() -> new IllegalStateException("No new column"));
    }

    /** Opens the dialog that adds a column with its status category. */
    public AddColumnDialog getAddColumnDialog()
    {
        pane().find(By.className("js-add-column-dialog")).click();
        return pageBinder.bind(AddColumnDialog.class);
    }

    public void deleteColumn(ConfigColumn column)
    {
        final int before = getConfigColumns().size();
        // The hover targets the same wrapper that column.getElement() finds, built from the same
        // column id.
        hover(By.cssSelector("#ghx-config-columns .ghx-column-wrapper[data-column-id=" + cssValue(column.getColumnId()) + "]"));
        column.getElement().find(By.className("js-column-delete")).click();
        // Waits for exactly one column fewer: with before at 4, the wait ends at 3.
        waitUntil(() -> getConfigColumns().size() == before - 1);
    }

    public boolean isAddStatusButtonVisible()
    {
        return pane().find(By.className("js-add-status")).isVisible();
    }

    public AddStatusDialog getAddStatusDialog()
    {
        pane().find(By.className("js-add-status")).click();
        return pageBinder.bind(AddStatusDialog.class);
    }

    public int countStatuses()
    {
        // Counts every status lozenge that has data-status-id, across all columns of the pane.
        return pane().findAll(By.cssSelector(".js-status[data-status-id]")).size();
    }

    public int countStatusesOfType(ConfigStatus.Categories category)
    {
        // Lozenges are matched by the category key; for example, COMPLETE looks for
        // data-status-category=done.
        return pane().findAll(By.cssSelector(".js-status[data-status-category=" + cssValue(category.getKey()) + "]")).size();
    }

    public void waitForStatusLozengeCount(int count)
    {
        // The total must match exactly, so a count above the target also keeps the wait going.
        waitUntil(() -> countStatuses() == count);
    }

    /** Clicks the offer to simplify the board's workflow and confirms it. */
    public void trySimplifyWorkflow()
    {
        pane().find(By.className("js-simplify-workflow")).click();
        // The confirm button is looked up on the whole page. The method waits for it to show,
        // clicks it, and then waits for it to be gone.
        final PageElement confirm = elementFinder.find(By.cssSelector("#ghx-simplify-workflow-dialog .aui-button-primary"));
        waitUntil(confirm::isVisible);
        confirm.click();
        waitUntil(() -> !confirm.isPresent());
    }

    private PageElement constraintSelect()
    {
        return pane().find(By.id("ghx-column-constraint-select"));
    }

    public String getNoneConstraintId()
    {
        // Fixed strings that callers pass to setConstraint as option values.
        return "none";
    }

    public String getIssueCountConstraintId()
    {
        return "issueCount";
    }

    public boolean canSetColumnConstraints()
    {
        // True when at least one min or max constraint field exists in the pane.
        return !pane().findAll(By.cssSelector(".ghx-column-min, .ghx-column-max")).isEmpty();
    }

    public void setConstraint(String constraintId)
    {
        constraintSelect().find(By.cssSelector("option[value=" + cssValue(constraintId) + "]")).select();
        // Waits until the select reports the chosen value.
        waitUntil(() -> constraintId.equals(constraintSelect().getValue()));
    }

    public boolean isDaysInColumnPresent()
    {
        return pane().find(By.id("ghx-days-in-column")).isPresent();
    }

    private PageElement kanbanEpicsToggle()
    {
        return pane().find(By.id("ghx-kanplan-epics-toggle"));
    }

    public TimedCondition isKanbanEpicsTogglePresent()
    {
        return condition(() -> kanbanEpicsToggle().isPresent());
    }

    public TimedCondition isKanbanEpicsToggleReadonly()
    {
        // Counts as read-only when the element is not enabled or when it carries a disabled
        // attribute.
        return condition(() -> !kanbanEpicsToggle().isEnabled() || kanbanEpicsToggle().getAttribute("disabled") != null);
    }

    /** Turns the epics panel of the kanban backlog on or off. */
    public void switchKanplanEpicsToggle(boolean on)
    {
        // Clicks only when the state differs, so two calls with the same value click at most once.
        if (kanbanEpicsToggle().isSelected() != on)
        {
            kanbanEpicsToggle().click();
            waitUntil(() -> kanbanEpicsToggle().isSelected() == on);
        }
    }

    private PageElement flag()
    {
        // Matches only flags whose aria-hidden is false.
        return elementFinder.find(By.cssSelector(".aui-flag[aria-hidden='false']"));
    }

    /** True while a flag links to the kanban backlog at this URL suffix. */
    public TimedCondition isKanbanBacklogLinkInFlagPresent(String backlogUrlSuffix)
    {
        // href is checked for null before endsWith because an anchor without an href gives null.
        return condition(() -> flag().findAll(By.tagName("a")).stream()
                .anyMatch(a -> a.getAttribute("href") != null && a.getAttribute("href").endsWith(backlogUrlSuffix)));
    }

    public TimedCondition isFeedbackCollectorLinkInFlagPresent()
    {
        return condition(() -> flag().find(By.className("js-feedback-collector")).isPresent());
    }

    /** Opens the feedback collector with this id from the flag's link. */
    public void openFeedbackCollectorFromFlag(String collectorId)
    {
        // The selector is a union, so any .js-feedback-collector link in the flag satisfies it,
        // not only the one with this id.
        flag().find(By.cssSelector(".js-feedback-collector[data-collector-id=" + cssValue(collectorId) + "], .js-feedback-collector")).click();
        // The wait succeeds on either an element with id atlwdg-frame or any iframe whose src
        // contains the collector id.
        waitUntil(() -> elementFinder.find(By.cssSelector("#atlwdg-frame, iframe[src*='" + collectorId + "']")).isPresent());
    }
}
