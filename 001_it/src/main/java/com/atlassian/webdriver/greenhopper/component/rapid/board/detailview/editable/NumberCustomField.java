package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

/**
 * A number custom field of the editable details view.
 */
public class NumberCustomField extends InlineEditField<NumberCustomField>
{
    public NumberCustomField(String fieldId)
    {
        super(fieldId);
    }

    public NumberCustomField setValue(String value)
    {
        // Opens the editor only when it is closed, then clears it so the typed value replaces the
        // old one. Example: "5" over "3" gives "5".
        if (!isInEditMode())
        {
            startInlineEdit();
        }
        return clear().type(value);
    }
}
