/*
 * Drives the sidebar of a board that has no project, by mode name "plan", "work" or "report". Each
 * navigation finds the item by class or by link-id suffix, clicks it, waits until the sidebar
 * marks it selected, and then binds the board page object again.
 */
package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;

import org.openqa.selenium.By;

/**
 * The sidebar of a board that belongs to no project: plan, work and report items.
 */
public class GlobalSidebar extends AbstractComponent
{
    private PageElement item(String mode)
    {
        // For "plan" this matches .js-global-sidebar-plan, or any data-link-id ending in "-plan",
        // inside the sidebar.
        return elementFinder.find(By.cssSelector(".aui-sidebar .js-global-sidebar-" + mode + ", .aui-sidebar [data-link-id$='-" + mode + "']"));
    }

    private boolean isSelected(String mode)
    {
        final PageElement item = item(mode);
        // An item counts as selected when it has aria-current="page" or its parent has the class
        // aui-nav-selected.
        return "page".equals(item.getAttribute("aria-current")) || item.find(By.xpath("..")).hasClass("aui-nav-selected");
    }

    private RapidBoard goTo(String mode)
    {
        item(mode).click();
        // Binding waits until the clicked mode shows as selected.
        waitUntil(() -> isSelected(mode));
        return pageBinder.bind(RapidBoard.class);
    }

    public RapidBoard goToPlan()
    {
        return goTo("plan");
    }

    public RapidBoard goToWork()
    {
        return goTo("work");
    }

    public RapidBoard goToReport()
    {
        return goTo("report");
    }

    public boolean isPlanItemSelected()
    {
        return isSelected("plan");
    }

    public boolean isWorkItemSelected()
    {
        return isSelected("work");
    }

    public boolean isReportItemSelected()
    {
        return isSelected("report");
    }
}
