/*
 * Models one swimlane of the pool, found by its swimlane id under the element whose id is
 * Pool.POOL_ID. Every header query goes through element(), so the title, collapse state and avatar
 * size are read afresh on each call. getIssueColumns binds one IssueColumn per column element,
 * passing the swimlane id and that column's data-column-id, and getIssueColumn filters that list.
 * Equality rests on the swimlane id alone.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;

/**
 * A swimlane of the work mode pool, found by its swimlane id.
 */
public class Swimlane extends AbstractComponent
{
    private final String swimlaneId;

    public Swimlane(String swimlaneId)
    {
        this.swimlaneId = swimlaneId;
    }

    /**
     * Package visible, and each call runs a new find.
     */
    PageElement element()
    {
        return elementFinder.find(By.cssSelector("#" + Pool.POOL_ID + " .ghx-swimlane[swimlane-id=" + cssValue(swimlaneId) + "]"));
    }

    private PageElement header()
    {
        return element().find(By.className("ghx-swimlane-header"));
    }

    public String getTitle()
    {
        return header().find(By.className("ghx-heading")).getText().trim();
    }

    public boolean isCollapsed()
    {
        return element().hasClass("ghx-closed");
    }

    public void toggleCollapsed()
    {
        // The state is captured before the click so the wait ends when the ghx-closed class
        // changes in either direction.
        final boolean collapsed = isCollapsed();
        header().find(By.className("ghx-expander")).click();
        waitUntil(() -> isCollapsed() != collapsed);
    }

    public List<IssueColumn> getIssueColumns()
    {
        return element().findAll(By.cssSelector(".ghx-columns > .ghx-column[data-column-id]")).stream()
                .map(e -> pageBinder.bind(IssueColumn.class, swimlaneId, e.getAttribute("data-column-id")))
                .collect(Collectors.toList());
    }

    public IssueColumn getIssueColumn(String columnId)
    {
        // Every column is bound before filtering. An unknown id throws IllegalStateException
        // naming both ids, for example "No column 3 in swimlane 7".
        return getIssueColumns().stream().filter(c -> c.getColumnId().equals(columnId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No column " + columnId + " in swimlane " + swimlaneId));
    }

    public Dimension getProjectAvatarDimensions()
    {
        return header().find(By.cssSelector("img.ghx-avatar-img, .ghx-avatar img")).asWebElement().getSize();
    }

    @Override
    public boolean equals(Object o)
    {
        // Two instances are equal whenever their ids match. hashCode hashes the same id, so the
        // two methods stay consistent.
        return o instanceof Swimlane && ((Swimlane) o).swimlaneId.equals(swimlaneId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(swimlaneId);
    }
}
