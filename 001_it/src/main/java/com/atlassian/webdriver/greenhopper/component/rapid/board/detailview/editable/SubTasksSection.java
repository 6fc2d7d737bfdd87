/*
 * Page object for the sub-tasks section. It lists sub-task rows, offers a timed condition that
 * turns true once at least one row exists, and clicks the create sub-task action.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

/**
 * The sub-tasks section of the editable details view.
 */
public class SubTasksSection extends DetailsViewSection
{
    public SubTasksSection()
    {
        // Same id as the literal in EditableDetailsView.goToSubTasksSection; both must change
        // together.
        super("view-subtasks");
    }

    public List<SubTask> getSubTasks()
    {
        // Either row class counts, so rows from both markups are returned in document order.
        return section().findAll(By.cssSelector(".issuerow, .ghx-subtask")).stream().map(SubTask::new)
                .collect(Collectors.toList());
    }

    public TimedCondition waitForHasSubTask()
    {
        // Lists the rows again on each poll, so it turns true as soon as a sub-task row appears.
        return condition(() -> !getSubTasks().isEmpty());
    }

    /** Opens the create sub-task dialog from the section's header. */
    public void selectCreateSubTask()
    {
        section().find(By.cssSelector(".issueaction-create-subtask, .js-create-subtask")).click();
    }

    /** A row of the sub-task list. */
    public static class SubTask
    {
        private final PageElement row;

        SubTask(PageElement row)
        {
            this.row = row;
        }

        public String getIssueSummary()
        {
            // Looks inside the row for either summary class and trims the text.
            return row.find(By.cssSelector(".stsummary, .ghx-summary")).getText().trim();
        }
    }
}
