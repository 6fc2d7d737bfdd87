/*
 * Drives one quick filter button, found by a CSS selector that is rebuilt from the filter id on
 * every access. The selected state comes from the ghx-active class, and the ensure methods call
 * toggle only when that state differs from the wanted one.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A quick filter button of a board (work or plan mode), found by its filter id.
 */
public class QuickFilter extends AbstractComponent
{
    private final String filterId;

    public QuickFilter(String filterId)
    {
        this.filterId = filterId;
    }

    private PageElement button()
    {
        return elementFinder.find(By.cssSelector(".js-quickfilter-button[data-filter-id=" + cssValue(filterId) + "]"));
    }

    public String getName()
    {
        return button().getText().trim();
    }

    public boolean isSelected()
    {
        return button().hasClass("ghx-active");
    }

    public QuickFilter toggle()
    {
        // The state is read before the click so the wait can look for a flip. Waiting for any
        // change, rather than a fixed value, lets one method serve both directions.
        final boolean selected = isSelected();
        button().click();
        waitUntil(() -> isSelected() != selected);
        return this;
    }

    public QuickFilter ensureSelected()
    {
        return isSelected() ? this : toggle();
    }

    public QuickFilter ensureUnselected()
    {
        return isSelected() ? toggle() : this;
    }
}
