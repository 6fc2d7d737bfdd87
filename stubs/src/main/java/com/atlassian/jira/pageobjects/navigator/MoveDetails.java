/*
 * Replacement, written for this suite, of the host's bulk-move details step (outside code that no
 * registry serves): #bulkedit-move-details with one .move-issues-container per source project and
 * issue type, each with its select.project-select of target projects.
 */
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class MoveDetails extends AbstractBulkStep
{
    @Override
    protected String stepId()
    {
        return "bulkedit-move-details";
    }

    public List<MoveIssuesContainer> getMoveIssuesContainers()
    {
        return elementFinder.findAll(By.className("move-issues-container")).stream()
                .map(MoveIssuesContainer::new).collect(Collectors.toList());
    }

    /** Goes on to the next step of the move, also a details step. */
    public MoveDetails next()
    {
        return next(MoveDetails.class);
    }

    @Override
    public <P> P next(Class<P> nextStep)
    {
        return super.next(nextStep);
    }

    public static class MoveIssuesContainer
    {
        private final PageElement container;

        MoveIssuesContainer(PageElement container)
        {
            this.container = container;
        }

        /** Picks the target project by its key: the option's value or "(KEY)" in its text. */
        public MoveIssuesContainer selectProject(String projectKey)
        {
            final Select select = new Select(container.find(By.cssSelector("select.project-select")).asWebElement());
            for (WebElement option : select.getOptions())
            {
                if (projectKey.equals(option.getAttribute("value")) || option.getText().contains("(" + projectKey + ")"))
                {
                    select.selectByVisibleText(option.getText());
                    return this;
                }
            }
            throw new IllegalArgumentException("No target project " + projectKey);
        }
    }
}
