package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.InlineEditField;

import org.openqa.selenium.By;

/**
 * An in-place field whose editor offers suggestions in a drop-down (single select picker).
 */
public abstract class AbstractSingleSelectPicker<T extends AbstractSingleSelectPicker<T>> extends InlineEditField<T>
{
    protected AbstractSingleSelectPicker(String fieldId)
    {
        super(fieldId);
    }

    protected PageElement suggestions()
    {
        return find(".ajs-layer.active .aui-list, .ajs-layer.active.box-shadow");
    }

    public TimedCondition isSuggestionsOpen()
    {
        return condition(() -> suggestions().isVisible());
    }

    /**
     * Types the value if the editor is open, then picks the suggestion with exactly that text, or
     * else the first that contains it.
     */
    public T select(String value)
    {
        if (!isInEditMode())
        {
            startInlineEdit();
        }
        input().clear();
        input().type(value);
        // Suggestions must open before an item is looked up.
        waitUntil(() -> suggestions().isVisible());
        final String items = "//div[contains(@class,'ajs-layer') and contains(@class,'active')]//li[contains(@class,'aui-list-item')]/a";
        final By exact = By.xpath(items + "[normalize-space(.) = normalize-space(" + xpathValue(value) + ")]");
        final By item = By.xpath(items + "[contains(normalize-space(.), " + xpathValue(value) + ")]");
        // Waits on the contains match, which also covers an exact match.
        waitUntil(() -> elementFinder.find(item).isVisible());
        // An exact text match wins over a partial one. Example: for "Bob", "Bob" is picked over
        // "Bobby".
        elementFinder.find(elementFinder.find(exact).isPresent() ? exact : item).click();
        return self();
    }

    protected static String xpathValue(String value)
    {
        // Picks the quote kind that the value lacks. Example: abc gives 'abc' and O'Neil gives
        // "O'Neil".
        return value.contains("'") ? "\"" + value + "\"" : "'" + value + "'";
    }
}
