package com.atlassian.webdriver.greenhopper.component.viewissue;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A custom field of the view issue page edited in place; while editing, its picker is the
 * editable field.
 *
 * @param <T> the picker of the field, bound with the field's element and its container class
 */
public class ViewIssueInlineEditField<T> extends AbstractComponent
{
    private final Class<T> fieldClass;
    private final String fieldId;
    private final String containerClass;

    public ViewIssueInlineEditField(Class<T> fieldClass, String fieldId, String containerClass)
    {
        this.fieldClass = fieldClass;
        this.fieldId = fieldId;
        this.containerClass = containerClass;
    }

    private PageElement field()
    {
        // The page shows the value in the element whose id is the field id with "-val" appended.
        return elementFinder.find(By.id(fieldId + "-val"));
    }

    private PageElement form()
    {
        return field().find(By.tagName("form"));
    }

    public ViewIssueInlineEditField<T> startEditing()
    {
        field().click();
        // The form is added on click, so it is checked for presence before visibility.
        waitUntil(() -> form().isPresent() && form().isVisible());
        return this;
    }

    public T getEditableField()
    {
        // Bound anew on each call with the field element and container class; call only while
        // editing.
        return pageBinder.bind(fieldClass, field(), containerClass);
    }

    public void save()
    {
        form().find(By.cssSelector("button.submit, [type=submit]")).click();
        // Saved only when the form is gone and the field no longer has the saving class; both must
        // hold.
        waitUntil(() -> !form().isPresent() && !field().hasClass("saving"));
    }
}
