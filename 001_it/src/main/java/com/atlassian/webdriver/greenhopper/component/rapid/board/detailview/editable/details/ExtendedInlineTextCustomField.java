/*
 * Drives one text custom field through its inline edit cycle. Each step returns the same field, so
 * calls chain, and fillSaveWait runs fill, submit and the wait for success in that order.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

/**
 * A text custom field of the editable details view, edited through fill / save / cancel.
 */
public class ExtendedInlineTextCustomField extends InlineEditField<ExtendedInlineTextCustomField>
{
    public ExtendedInlineTextCustomField(String fieldId)
    {
        super(fieldId);
    }

    public ExtendedInlineTextCustomField switchToEdit()
    {
        return startInlineEdit();
    }

    public ExtendedInlineTextCustomField fill(String value)
    {
        // Clears before typing, so the field ends with exactly the given value rather than the old
        // text followed by the new.
        return clear().type(value);
    }

    public ExtendedInlineTextCustomField save()
    {
        return submit();
    }

    public ExtendedInlineTextCustomField fillSaveWait(String value)
    {
        return fill(value).save().waitForSuccess();
    }
}
