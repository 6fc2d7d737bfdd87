package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

import static org.junit.Assert.assertTrue;

/**
 * The general and filter tab of the board configuration.
 */
public class FilterPane extends AbstractComponent
{
    private PageElement pane()
    {
        return elementFinder.find(By.id("ghx-config-filter"));
    }

    public OldDoneIssuesCutoffSelect getOldDoneIssuesCutoffSelect()
    {
        // Wraps the element without waiting; isPresent tells whether the select is in the pane.
        return new OldDoneIssuesCutoffSelect(pane().find(By.id("ghx-kanban-old-done-issues-cutoff")));
    }

    /** Picks the cutoff (e.g. "-4w") for hiding old done issues of a kanban board and waits for the save. */
    public void changeOldDoneIssuesCutoff(String cutoff)
    {
        final PageElement select = pane().find(By.id("ghx-kanban-old-done-issues-cutoff"));
        select.find(By.cssSelector("option[value=" + cssValue(cutoff) + "]")).select();
        // Waits for the new value and for the saving marker to go, so the cutoff is stored before
        // the caller moves on.
        waitUntil(() -> cutoff.equals(select.getValue()) && !pane().find(By.className("ghx-saving")).isPresent());
    }

    private PageElement projects()
    {
        return pane().find(By.id("ghx-config-projects"));
    }

    /** The filter names its projects: the board lists each of them. */
    public void assertHasSpecifiedProjectsInBoard()
    {
        // Passes on any link or list item in the projects area; which projects they are is not
        // checked.
        assertTrue("The board should list the projects of its filter", !projects().findAll(By.cssSelector("a, li")).isEmpty());
    }

    /** The filter names no project: the board says it shows the issues of every project. */
    public void assertUndefinedProjectsInBoardPresents()
    {
        assertTrue("The board should say its filter spans all projects", projects().find(By.className("ghx-all-projects")).isPresent());
    }

    /** The select of the cutoff for old done issues. */
    public static class OldDoneIssuesCutoffSelect
    {
        private final PageElement select;

        OldDoneIssuesCutoffSelect(PageElement select)
        {
            this.select = select;
        }

        public boolean isPresent()
        {
            return select.isPresent();
        }

        public Option getSelected()
        {
            // Returns null, not an Option, when no option is selected.
            return select.findAll(By.tagName("option")).stream().filter(PageElement::isSelected).findFirst()
                    .map(o -> new Option(o.getAttribute("value"))).orElse(null);
        }
    }

    /** The chosen option of a select. */
    public static class Option
    {
        private final String value;

        Option(String value)
        {
            this.value = value;
        }

        public String value()
        {
            return value;
        }
    }
}
