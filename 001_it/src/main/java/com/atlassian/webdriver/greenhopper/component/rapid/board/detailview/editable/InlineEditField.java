/*
 * Base for fields of the details view that are edited in place. Each element is looked up fresh
 * from a container selected by the field's data-fieldid attribute under the details view root, so
 * no element reference is held between calls. A typical flow is startInlineEdit, clear and type,
 * then submit or cancel, and finally waitForSuccess or waitForError. The chained actions return
 * self(), cast to the subclass type T, so calls keep the subclass's own methods. State is read
 * from the container: its ghx-editing, ghx-saving and ghx-readonly classes and a ghx-error child.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

import static org.junit.Assert.assertTrue;

/**
 * A field of the details view that is edited in place: a click on its value opens the editor,
 * return or leaving the field saves it, escape cancels.
 *
 * @param <T> the concrete field type, returned by the chained actions
 */
public abstract class InlineEditField<T extends InlineEditField<T>> extends AbstractComponent
{
    /**
     * Value of the data-fieldid attribute that identifies this field's container, for example
     * summary or priority.
     */
    protected final String fieldId;

    protected InlineEditField(String fieldId)
    {
        this.fieldId = fieldId;
    }

    protected String containerSelector()
    {
        // The container is matched only inside the detail view root, so an element with the same
        // data-fieldid elsewhere on the page is ignored.
        return "#" + AbstractDetailsView.DETAIL_VIEW_ID + " [data-fieldid=" + cssValue(fieldId) + "]";
    }

    protected PageElement container()
    {
        return find(containerSelector());
    }

    protected PageElement viewElement()
    {
        return container().find(By.className("js-editable-field"));
    }

    /** The input of the open editor. */
    protected PageElement input()
    {
        // Hidden inputs are excluded so that typing reaches a visible editor control; the first
        // match among input, textarea and select is used.
        return container().find(By.cssSelector("input:not([type=hidden]), textarea, select"));
    }

    protected By inputBy()
    {
        // Repeats the input() selector as one absolute By. The container selector is prefixed to
        // each alternative because a comma list does not share a single prefix. submitByUnfocus
        // needs a raw web element from it.
        return By.cssSelector(containerSelector() + " input:not([type=hidden]), " + containerSelector() + " textarea, "
                + containerSelector() + " select");
    }

    @SuppressWarnings("unchecked")
    protected T self()
    {
        // The cast holds as long as each subclass passes itself as T, as NumberCustomField does.
        return (T) this;
    }

    public boolean isInEditMode()
    {
        // Either sign counts: the container's editing class or a visible input.
        return container().hasClass("ghx-editing") || input().isVisible();
    }

    public boolean hasErrors()
    {
        final PageElement error = container().find(By.className("ghx-error"));
        return error.isPresent() && error.isVisible();
    }

    public T startInlineEdit()
    {
        viewElement().click();
        // Waits for the editor input so that typing right after does not reach the read-only view.
        waitUntil(() -> input().isVisible());
        return self();
    }

    public T type(CharSequence... text)
    {
        input().type(text);
        return self();
    }

    public T clear()
    {
        input().clear();
        return self();
    }

    public T submit()
    {
        final PageElement save = container().find(By.cssSelector("button.submit, .aui-button.submit, [type=submit]"));
        // Fields with a visible save button are saved by clicking it; otherwise return is pressed
        // in the input.
        if (save.isPresent() && save.isVisible())
        {
            save.click();
        }
        else
        {
            input().type(Keys.RETURN);
        }
        return self();
    }

    public T submitByReturn()
    {
        input().type(Keys.RETURN);
        return self();
    }

    public T submitByUnfocus()
    {
        // Blurs the input through JavaScript, which removes focus without clicking another
        // element.
        driver.executeScript("arguments[0].blur();", web(inputBy()));
        return self();
    }

    public T cancel()
    {
        final PageElement cancel = container().find(By.cssSelector("button.cancel, .aui-button.cancel"));
        if (cancel.isPresent() && cancel.isVisible())
        {
            cancel.click();
        }
        else
        {
            input().type(Keys.ESCAPE);
        }
        return self();
    }

    public T cancelByEscape()
    {
        input().type(Keys.ESCAPE);
        return self();
    }

    /** Waits until the editor closed and the value is saved (or restored) without error. */
    public T waitForSuccess()
    {
        // All three must hold together: not editing, not saving, and no visible error. A field
        // that never entered edit mode passes at once.
        waitUntil(() -> !container().hasClass("ghx-editing") && !container().hasClass("ghx-saving") && !hasErrors());
        return self();
    }

    public T waitForError()
    {
        waitUntil(this::hasErrors);
        return self();
    }

    public String getValue()
    {
        // Reads the view element, not the input, so the value is the one shown outside the editor.
        return viewElement().getText().trim();
    }

    public TimedQuery<String> getTimedValue()
    {
        return query(this::getValue);
    }

    public void assertInlineEditable()
    {
        // Fails if the container or its editable view element is missing, or if the container has
        // the read-only class.
        assertTrue("Field " + fieldId + " should be editable in place", container().isPresent()
                && viewElement().isPresent() && !container().hasClass("ghx-readonly"));
    }
}
