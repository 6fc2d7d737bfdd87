/*
 * Edits a JQL value in place inside the element of the given id: a click shows a textarea, the
 * value is typed into it, and the form's submit button closes it. Elements are found again on each
 * call, so none is held across page changes.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * A JQL value of the board configuration edited in place (e.g. the kanban sub-filter).
 */
public class JqlEditField extends AbstractComponent
{
    private final String fieldId;

    public JqlEditField(String fieldId)
    {
        this.fieldId = fieldId;
    }

    private PageElement field()
    {
        return elementFinder.find(By.id(fieldId));
    }

    private PageElement textarea()
    {
        return field().find(By.tagName("textarea"));
    }

    public String getValue()
    {
        return textarea().isVisible() ? textarea().getValue() : field().getText().trim();
    }

    public JqlEditField startEditing()
    {
        field().click();
        waitUntil(() -> textarea().isVisible());
        return this;
    }

    public JqlEditField setValue(String jql)
    {
        textarea().clear().type(jql);
        return this;
    }

    public void submit()
    {
        field().find(By.cssSelector("[type=submit], .aui-button.submit")).click();
        // Submission counts as done once the textarea has left the page or is hidden.
        waitUntil(() -> !textarea().isPresent() || !textarea().isVisible());
    }
}
