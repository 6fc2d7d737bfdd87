package com.atlassian.webdriver.greenhopper.component.rapid.board.work;

import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The sprint drop-down of work mode when several sprints are active.
 */
public class SprintSelector extends AbstractComponent
{
    public String getSelectedSprintText()
    {
        // Covers both markups of the selector; whichever match comes first in the page is read.
        return elementFinder.find(By.cssSelector("#ghx-sprint-selector .js-selected-sprint, #ghx-sprint-selector button")).getText().trim();
    }
}
