package com.atlassian.webdriver.greenhopper.component.bulkedit;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The "edit fields" step of the host's bulk change wizard, for custom fields given by id.
 */
public class JiraEditDetails extends AbstractComponent
{
    @WaitUntil
    public void waitUntilLoaded()
    {
        waitUntil(() -> elementFinder.find(By.id("bulkedit")).isPresent());
    }

    private static String fieldId(Long customFieldId)
    {
        // Example: id 10010 gives "customfield_10010", with checkbox "cbcustomfield_10010" and
        // picker input "customfield_10010-field".
        return "customfield_" + customFieldId;
    }

    /** Ticks the "change this field" box of the custom field. */
    public JiraEditDetails selectCheckBox(Long customFieldId)
    {
        final PageElement checkbox = elementFinder.find(By.id("cb" + fieldId(customFieldId)));
        // Clicking a ticked box would untick it, so the click happens only when the box is
        // unticked.
        if (!checkbox.isSelected())
        {
            checkbox.click();
        }
        return this;
    }

    /** Types the value into the custom field's input. */
    public JiraEditDetails typeValue(Long customFieldId, String value)
    {
        final PageElement input = elementFinder.find(By.id(fieldId(customFieldId)));
        input.clear().type(value);
        return this;
    }

    /** Types the value into the custom field's picker and takes the first suggestion. */
    public JiraEditDetails selectValue(Long customFieldId, String value)
    {
        final PageElement input = elementFinder.find(By.id(fieldId(customFieldId) + "-field"));
        input.clear().type(value);
        // Only the active item of this field's own list is taken. It is waited for because
        // suggestions show only after typing.
        final PageElement suggestion = elementFinder.find(By.cssSelector("#" + fieldId(customFieldId) + "-suggestions li.aui-list-item.active a"));
        waitUntil(suggestion::isVisible);
        suggestion.click();
        return this;
    }

    public JiraEditDetailsConfirm confirmOperation()
    {
        elementFinder.find(By.id("next")).click();
        // Binding runs the confirmation step's load wait.
        return pageBinder.bind(JiraEditDetailsConfirm.class);
    }
}
