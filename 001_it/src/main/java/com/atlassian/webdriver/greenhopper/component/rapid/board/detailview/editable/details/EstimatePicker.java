package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

/**
 * An estimate field (original, remaining, story points) of the editable details view.
 */
public class EstimatePicker extends InlineEditField<EstimatePicker>
{
    /**
     * The caller gives the field id, such as "timeoriginalestimate" or "timeestimate".
     */
    public EstimatePicker(String fieldId)
    {
        super(fieldId);
    }
}
