package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import org.openqa.selenium.By;

/**
 * A text field of the details view (summary, description), edited in place; the editable and the
 * fixed view each answer their own type from the chained edit steps.
 */
public abstract class AbstractRapidTextAreaField<T extends AbstractRapidTextAreaField<T>> extends InlineEditField<T>
{
    protected AbstractRapidTextAreaField(String fieldId)
    {
        super(fieldId);
    }

    /** The value the field holds. */
    public String getFieldText()
    {
        // In edit mode the input holds the value being typed; otherwise the shown text does.
        return isInEditMode() ? input().getValue() : getDisplayedText();
    }

    /** The value as the view shows it. */
    public String getDisplayedText()
    {
        return viewElement().getText().trim();
    }

    public boolean hasNoContent()
    {
        // Empty when the view holds a ghx-fa element or its trimmed text is blank.
        return viewElement().find(By.className("ghx-fa")).isPresent() || getDisplayedText().isEmpty();
    }
}
