/*
 * Reads the sub-task rows of the fixed details view and whether the message that some sub-tasks
 * are filtered out is shown.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The sub-tasks section of the fixed details view.
 */
public class SubTasksSection extends DetailsViewSection
{
    public static final String SECTION_ID = "view-subtasks";

    public SubTasksSection()
    {
        super(SECTION_ID);
    }

    public List<PageElement> getSubTasks()
    {
        // The selector takes rows in either markup, .issuerow or .ghx-subtask.
        return section().findAll(By.cssSelector(".issuerow, .ghx-subtask"));
    }

    public boolean isFilteredMessageVisible()
    {
        final PageElement message = section().find(By.className("ghx-subtasks-filtered"));
        // Checks presence first, so a missing message yields false rather than a visibility check
        // on an absent element.
        return message.isPresent() && message.isVisible();
    }
}
