package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import org.openqa.selenium.By;

/**
 * A text field of the editable details view (summary, description).
 */
public class RapidTextAreaField extends InlineEditField<RapidTextAreaField>
{
    public RapidTextAreaField(String fieldId)
    {
        super(fieldId);
    }

    /** The value the field holds. */
    public String getFieldText()
    {
        return isInEditMode() ? input().getValue() : getDisplayedText();
    }

    /** The value as the view shows it. */
    public String getDisplayedText()
    {
        return viewElement().getText().trim();
    }

    public boolean hasNoContent()
    {
        return viewElement().find(By.className("ghx-fa")).isPresent() || getDisplayedText().isEmpty();
    }
}
