package com.atlassian.webdriver.greenhopper.component.navigator;

import com.atlassian.jira.pageobjects.navigator.BulkEdit;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The tools menu of the host's issue search (bulk change of the results).
 */
public class JiraIssueNavigatorToolsMenu extends AbstractComponent
{
    private PageElement menu()
    {
        return elementFinder.find(By.id("bulkedit-dropdown"));
    }

    public JiraIssueNavigatorToolsMenu open()
    {
        // Accepts either trigger markup. It clicks every time, unlike an open() that checks
        // visibility first.
        elementFinder.find(By.cssSelector("[aria-owns=bulkedit-dropdown], #bulkedit-dropdown-trigger")).click();
        waitUntil(() -> menu().isVisible());
        return this;
    }

    /** Bulk changes all the results: the wizard's first step opens. */
    public BulkEdit bulkChange()
    {
        // Expects open() to have shown the menu; the item is clicked without waiting.
        menu().find(By.id("bulkedit_all")).click();
        return pageBinder.bind(BulkEdit.class);
    }
}
