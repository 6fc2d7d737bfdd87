package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * The sprint field of the editable details view; it warns when a change moves the issue out of
 * an active sprint.
 */
public class SprintPicker extends AbstractSingleSelectPicker<SprintPicker>
{
    public SprintPicker(String fieldId)
    {
        super(fieldId);
    }

    public TimedCondition isWarningVisible()
    {
        // Looks the warning up across the whole page, not within the field, and checks again on
        // every poll.
        return condition(() -> elementFinder.find(By.className("ghx-sprint-picker-scope-warning")).isVisible());
    }
}
