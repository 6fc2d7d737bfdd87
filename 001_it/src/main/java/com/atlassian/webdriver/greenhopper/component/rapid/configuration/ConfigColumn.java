/*
 * Addresses one column of the columns tab by its id and rebuilds the wrapper selector on each
 * call. Statuses are wrapped as Status objects built from each lozenge element. The name field and
 * the min and max constraint fields are bound as InlineEditTextField components on the matching
 * child element of this wrapper.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * A column of the columns configuration, found by its column id.
 */
public class ConfigColumn extends AbstractComponent
{
    private final String columnId;

    public ConfigColumn(String columnId)
    {
        this.columnId = columnId;
    }

    public PageElement getElement()
    {
        // Scoped to ghx-config-columns with the same selector ColumnsPane uses for hovering, so
        // both reach the same wrapper.
        return elementFinder.find(By.cssSelector("#ghx-config-columns .ghx-column-wrapper[data-column-id=" + cssValue(columnId) + "]"));
    }

    public String getColumnId()
    {
        return columnId;
    }

    public boolean isKanbanBacklogColumn()
    {
        // Read from the wrapper's ghx-kanban-backlog class on each call.
        return getElement().hasClass("ghx-kanban-backlog");
    }

    public List<Status> getColumnStatuses()
    {
        // Only lozenges with data-status-id inside the column's status list count, and a column
        // without any gives an empty list.
        return getElement().findAll(By.cssSelector(".ghx-column-statuses .js-status[data-status-id]")).stream().map(Status::new)
                .collect(Collectors.toList());
    }

    /** The column name, with its editor open as a new column has it. */
    public InlineEditTextField getEditedTitle()
    {
        // The child element is passed to pageBinder, so the bound field is tied to this column's
        // name element and not to another column's.
        return pageBinder.bind(InlineEditTextField.class, getElement().find(By.className("ghx-column-name")));
    }

    public InlineEditTextField getMinConstraint()
    {
        return pageBinder.bind(InlineEditTextField.class, getElement().find(By.className("ghx-column-min")));
    }

    public InlineEditTextField getMaxConstraint()
    {
        return pageBinder.bind(InlineEditTextField.class, getElement().find(By.className("ghx-column-max")));
    }
}
