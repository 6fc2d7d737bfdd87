package com.atlassian.webdriver.greenhopper.component.field;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * A single select picker of a host form (create, edit, view issue), found by the class of its
 * container within a context element: an input, a drop-down of suggestions and a "show done"
 * checkbox in the drop-down.
 */
public abstract class AbstractSingleSelectField<T extends AbstractSingleSelectField<T>> extends AbstractComponent
{
    protected final PageElement context;
    protected final String containerClass;

    protected AbstractSingleSelectField(PageElement context, String containerClass)
    {
        this.context = context;
        this.containerClass = containerClass;
    }

    @SuppressWarnings("unchecked")
    protected T self()
    {
        return (T) this;
    }

    protected PageElement container()
    {
        return context.find(By.className(containerClass));
    }

    protected PageElement input()
    {
        return container().find(By.cssSelector("input.text, input[type=text]"));
    }

    protected PageElement suggestions()
    {
        // Looked up in the whole page, not in the container. Whichever layer is active is taken to
        // be this field's drop-down.
        return elementFinder.find(By.cssSelector(".ajs-layer.active"));
    }

    protected List<PageElement> suggestionItems()
    {
        return suggestions().findAll(By.cssSelector("li.aui-list-item a"));
    }

    public TimedCondition isSuggestionsOpen()
    {
        return condition(() -> suggestions().isVisible());
    }

    /** Opens the drop-down of suggestions. */
    public T triggerSuggestions()
    {
        // Opens only when closed, so repeated calls leave the drop-down open.
        if (!suggestions().isVisible())
        {
            container().find(By.cssSelector(".icon, .drop-menu, .aui-ss-icon")).click();
            waitUntil(() -> suggestions().isVisible());
        }
        return self();
    }

    private PageElement showDoneCheckbox()
    {
        return suggestions().find(By.cssSelector("input[type=checkbox]"));
    }

    public TimedCondition isShowDoneMode()
    {
        return condition(() -> showDoneCheckbox().isSelected());
    }

    public T toggleShowDoneCheckbox()
    {
        // The checkbox sits inside the drop-down, so the drop-down is opened first.
        triggerSuggestions();
        showDoneCheckbox().click();
        return self();
    }

    /** The value the field holds. */
    public String getValue()
    {
        return input().getValue();
    }

    public TimedCondition isDisabled()
    {
        // Counts as disabled if either the input is disabled or the container has the "disabled"
        // class.
        return condition(() -> !input().isEnabled() || container().hasClass("disabled"));
    }

    /** The value a disabled field shows. */
    public TimedQuery<String> getDisabledValue()
    {
        return query(() -> input().getValue());
    }

    public T clear()
    {
        input().clear();
        return self();
    }

    /** Types the text and picks the first suggestion that contains it. */
    protected T pick(String typed, String contained)
    {
        input().clear().type(typed);
        // Waits for a match because suggestions load after typing. The second lookup below then
        // expects a match, and get() throws if none is found.
        waitUntil(() -> suggestionItems().stream().anyMatch(i -> i.getText().contains(contained)));
        suggestionItems().stream().filter(i -> i.getText().contains(contained)).findFirst().get().click();
        // Waits for the drop-down to close after the click, then Tab moves focus out of the input.
        waitUntil(() -> !suggestions().isVisible());
        input().type(Keys.TAB);
        return self();
    }
}
