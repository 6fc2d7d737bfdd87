package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A sprint filter button of work mode (boards with several active sprints), found by sprint id.
 */
public class SprintFilter extends AbstractComponent
{
    private final String sprintId;

    public SprintFilter(String sprintId)
    {
        this.sprintId = sprintId;
    }

    private PageElement button()
    {
        return elementFinder.find(By.cssSelector(".js-sprintfilter[data-sprint-id=" + cssValue(sprintId) + "]"));
    }

    public String getName()
    {
        return button().getText().trim();
    }

    public boolean isSelected()
    {
        return button().hasClass("ghx-active");
    }

    /** Clicks the filter; the board reloads its pool, so the given page is bound again. */
    public <T> T toggle(Class<T> pageClass)
    {
        // Read before the click; the wait ends when the active class flips.
        final boolean selected = isSelected();
        button().click();
        waitUntil(() -> isSelected() != selected);
        // The returned page replaces any page object the caller bound before the click.
        return pageBinder.bind(pageClass);
    }
}
