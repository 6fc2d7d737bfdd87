package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.FieldSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.DueDatePicker;

import org.openqa.selenium.By;

/**
 * The dates part of the details section (created, updated, due date, date custom fields).
 */
public class DatesSection extends FieldSection
{
    public DatesSection()
    {
        super("datesmodule");
    }

    public DueDatePicker getDueDatePicker()
    {
        // The due date field has the field id "duedate".
        return pageBinder.bind(DueDatePicker.class, "duedate");
    }

    /** The creation date, or null when the section does not show it. */
    public String getCreationDate()
    {
        // Either selector may hold the created date. A missing element gives null instead of
        // failing.
        final PageElement created = section().find(By.cssSelector("[data-name='created'], #created-val"));
        return created.isPresent() ? created.getText().trim() : null;
    }
}
