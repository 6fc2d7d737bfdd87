package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AbstractRapidTextAreaField;

/**
 * A text field of the fixed details view (summary, description), still edited in place as in the
 * editable view.
 */
public class RapidTextAreaField extends AbstractRapidTextAreaField<RapidTextAreaField>
{
    public RapidTextAreaField(String fieldId)
    {
        // All editing behaviour comes from the shared base class.
        super(fieldId);
    }
}
