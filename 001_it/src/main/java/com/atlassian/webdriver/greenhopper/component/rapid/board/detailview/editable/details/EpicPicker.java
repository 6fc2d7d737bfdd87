package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;


/**
 * The epic link field of the editable details view.
 */
public class EpicPicker extends InlineEditField<EpicPicker>
{
    public EpicPicker(String fieldId)
    {
        super(fieldId);
    }

    /** Empties the field and saves it, which removes the issue from its epic. */
    public EpicPicker clearAndSubmitByReturn()
    {
        // Clears the input directly, so the editor must already be open.
        input().clear();
        return submitByReturn();
    }
}
