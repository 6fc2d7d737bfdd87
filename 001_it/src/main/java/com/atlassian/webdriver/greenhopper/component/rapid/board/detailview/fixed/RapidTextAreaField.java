package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

import org.openqa.selenium.By;

/**
 * A text field of the fixed details view (summary, description), still edited in place.
 */
public class RapidTextAreaField extends InlineEditField<RapidTextAreaField>
{
    public RapidTextAreaField(String fieldId)
    {
        super(fieldId);
    }

    public String getFieldText()
    {
        return isInEditMode() ? input().getValue() : getDisplayedText();
    }

    public String getDisplayedText()
    {
        return viewElement().getText().trim();
    }

    public boolean hasNoContent()
    {
        return viewElement().find(By.className("ghx-fa")).isPresent() || getDisplayedText().isEmpty();
    }
}
