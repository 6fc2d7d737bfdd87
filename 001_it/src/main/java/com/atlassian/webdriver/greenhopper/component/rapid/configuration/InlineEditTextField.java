/*
 * Drives an in-place text editor wrapped around one page element: a click shows an input inside
 * it, typed text replaces the input's value, Return submits, and the edit counts as done once the
 * input is gone or hidden. The input is looked up again on each call rather than kept.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * A text value of the configuration page edited in place (column name, column constraints).
 */
public class InlineEditTextField extends AbstractComponent
{
    private final PageElement field;

    public InlineEditTextField(PageElement field)
    {
        this.field = field;
    }

    private PageElement input()
    {
        return field.find(By.tagName("input"));
    }

    public String getValue()
    {
        // While editing, the value comes from the input; otherwise the element's displayed text is
        // read and trimmed.
        return input().isVisible() ? input().getValue() : field.getText().trim();
    }

    public InlineEditTextField startInlineEdit()
    {
        field.click();
        waitUntil(() -> input().isVisible());
        return this;
    }

    public InlineEditTextField type(String text)
    {
        input().clear().type(text);
        return this;
    }

    public InlineEditTextField submitByReturn()
    {
        input().type(Keys.RETURN);
        return this;
    }

    public InlineEditTextField waitForSuccess()
    {
        waitUntil(() -> !input().isPresent() || !input().isVisible());
        return this;
    }
}
