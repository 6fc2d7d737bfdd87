/*
 * Page object for a sprint's goal, keyed by sprint id: it reads the goal text from the sprint
 * header and reaches the goal editor through the sprint's actions menu. The checks that open the
 * menu close it again with Escape, leaving the page as they found it. addGoal and removeGoal both
 * return once the header shows the change.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * The goal of a sprint in plan mode and the actions-menu option that edits it.
 */
public class SprintGoal extends AbstractComponent
{
    private final Long sprintId;

    public SprintGoal(Long sprintId)
    {
        this.sprintId = sprintId;
    }

    private PageElement header()
    {
        // The same quoted-id lookup as the sprint container, narrowed to its header.
        return find(".js-sprint-container[data-sprint-id='" + sprintId + "'] .ghx-backlog-header");
    }

    private PageElement goal()
    {
        return header().find(By.className("ghx-sprint-goal"));
    }

    /** Opens the sprint's actions menu and finds the goal option in it. */
    private PageElement menuOption()
    {
        // Each call binds the actions menu and clicks its trigger, so the menu is opened anew
        // every time.
        return pageBinder.bind(SprintActions.class, sprintId).open().getView().find(By.className("js-edit-sprint-goal"));
    }

    private void closeMenu()
    {
        pressKey(Keys.ESCAPE);
    }

    public boolean hasGoal()
    {
        // A goal element holding only whitespace counts as no goal.
        return goal().isPresent() && !goal().getText().trim().isEmpty();
    }

    public String getGoal()
    {
        return goal().getText().trim();
    }

    public boolean hasMenu()
    {
        return header().find(By.className("js-sprint-actions-trigger")).isPresent();
    }

    public boolean hasMenuOption()
    {
        // Without a trigger the menu cannot be opened, so the option is reported absent instead of
        // failing.
        if (!hasMenu())
        {
            return false;
        }
        final boolean present = menuOption().isPresent();
        // Escape is pressed after reading so the open menu does not cover later steps.
        closeMenu();
        return present;
    }

    public boolean hasMenuOptionActive()
    {
        if (!hasMenu())
        {
            return false;
        }
        final PageElement option = menuOption();
        // Active means present, without the disabled class, and with aria-disabled not set to
        // "true".
        final boolean active = option.isPresent() && !option.hasClass("disabled") && !"true".equals(option.getAttribute("aria-disabled"));
        closeMenu();
        return active;
    }

    /** Opens the goal editor from the actions menu, types the goal and saves it. */
    public void addGoal(String text)
    {
        menuOption().click();
        final PageElement input = header().find(By.cssSelector(".ghx-sprint-goal input, .ghx-sprint-goal textarea"));
        waitUntil(input::isVisible);
        // Enter submits; the wait ends when the trimmed goal text equals the typed text.
        input.clear().type(text, Keys.RETURN);
        waitUntil(() -> text.equals(getGoal()));
    }

    /** Empties the goal through the same editor. */
    public void removeGoal()
    {
        // Unlike addGoal, the editor is opened by clicking the goal itself, so a goal must already
        // be shown.
        goal().click();
        final PageElement input = header().find(By.cssSelector(".ghx-sprint-goal input, .ghx-sprint-goal textarea"));
        waitUntil(input::isVisible);
        // Submitting an empty input removes the goal; the wait ends once hasGoal turns false.
        input.clear().type(Keys.RETURN);
        waitUntil(() -> !hasGoal());
    }
}
