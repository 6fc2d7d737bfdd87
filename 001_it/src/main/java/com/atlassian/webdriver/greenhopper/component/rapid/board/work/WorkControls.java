/*
 * Reads the controls bar with id ghx-controls-work. Each quick filter and sprint filter button in
 * it becomes a bound component, using the button's data attribute as the id. The by-name lookups
 * bind the whole list and then compare trimmed button text. The epic toggle is handled directly
 * through its ghx-active class.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The controls over the work mode pool: quick filters, sprint filters, the epic toggle.
 */
public class WorkControls extends AbstractComponent
{
    private PageElement controls()
    {
        return elementFinder.find(By.id("ghx-controls-work"));
    }

    public List<QuickFilter> getQuickFilters()
    {
        // Only buttons that carry data-filter-id are taken, so every bound filter has a non-null
        // id.
        return controls().findAll(By.cssSelector(".js-quickfilter-button[data-filter-id]")).stream()
                .map(e -> pageBinder.bind(QuickFilter.class, e.getAttribute("data-filter-id")))
                .collect(Collectors.toList());
    }

    public QuickFilter getQuickFilterByName(String name)
    {
        // When two filters share a name, the first in page order wins. When no filter matches,
        // IllegalStateException is thrown.
        return getQuickFilters().stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No quick filter " + name));
    }

    public List<SprintFilter> getSprintFilters()
    {
        return controls().findAll(By.cssSelector(".js-sprintfilter[data-sprint-id]")).stream()
                .map(e -> pageBinder.bind(SprintFilter.class, e.getAttribute("data-sprint-id")))
                .collect(Collectors.toList());
    }

    public SprintFilter getSprintFilterByName(String name)
    {
        return getSprintFilters().stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No sprint filter " + name));
    }

    public PageElement getEpicToggle()
    {
        return controls().find(By.className("js-epic-toggle"));
    }

    public void toggleEpic()
    {
        // The class is read before the click, so the wait ends when it flips either way.
        final boolean active = getEpicToggle().hasClass("ghx-active");
        getEpicToggle().click();
        waitUntil(() -> getEpicToggle().hasClass("ghx-active") != active);
    }
}
