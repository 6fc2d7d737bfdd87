package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

/**
 * A text field of the editable details view (summary, description).
 */
public class RapidTextAreaField extends AbstractRapidTextAreaField<RapidTextAreaField>
{
    /**
     * The field id is the data-fieldid, such as "summary" or "description".
     */
    public RapidTextAreaField(String fieldId)
    {
        super(fieldId);
    }
}
