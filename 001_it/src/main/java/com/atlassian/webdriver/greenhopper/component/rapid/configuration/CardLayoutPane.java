/*
 * Adds extra card fields for one mode on the card layout tab, where each mode has its own table.
 * addField counts rows that carry data-id before submitting and waits until there is exactly one
 * more. hasCardLayoutField returns a timed condition that looks for a row with the field's id
 * anywhere under ghx-config-cardLayout.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The card layout tab of the board configuration: the extra fields of plan and work mode cards.
 */
public class CardLayoutPane extends AbstractComponent
{
    private PageElement table(RapidViewEditModel.CardLayoutFieldMode mode)
    {
        // The id ends in the lowercased mode name, so a mode name Work gives ghx-card-layout-work.
        return elementFinder.find(By.id("ghx-card-layout-" + mode.getModeName().toLowerCase()));
    }

    /** Picks the field by name in the mode's add form and adds it. */
    public void addField(RapidViewEditModel.CardLayoutFieldMode mode, String fieldName)
    {
        final PageElement table = table(mode);
        // The count is taken before any change so the wait below can tell when the new row
        // appears.
        final int before = table.findAll(By.cssSelector("tbody tr[data-id]")).size();
        final PageElement select = table.find(By.cssSelector("select[name='fieldId']"));
        for (PageElement option : select.findAll(By.tagName("option")))
        {
            // If no option matches, nothing is selected, and the submit still runs with whatever
            // the select already holds.
            if (option.getText().trim().equals(fieldName))
            {
                option.select();
                break;
            }
        }
        table.find(By.cssSelector("[type=submit], .aui-button")).click();
        // The wait targets before + 1 exactly. A submit that adds no row, or more than one, never
        // satisfies it.
        waitUntil(() -> table.findAll(By.cssSelector("tbody tr[data-id]")).size() == before + 1);
    }

    public TimedCondition hasCardLayoutField(RapidViewEditModel.CardLayoutFieldEntry field)
    {
        return condition(() -> elementFinder.find(By.cssSelector("#ghx-config-cardLayout tr[data-id='" + field.getId() + "']")).isPresent());
    }
}
