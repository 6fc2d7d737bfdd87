package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

/**
 * The due date field of the editable details view.
 */
public class DueDatePicker extends InlineEditField<DueDatePicker>
{
    /**
     * Uses only the inherited in-place edit actions; the field id is "duedate".
     */
    public DueDatePicker(String fieldId)
    {
        super(fieldId);
    }
}
