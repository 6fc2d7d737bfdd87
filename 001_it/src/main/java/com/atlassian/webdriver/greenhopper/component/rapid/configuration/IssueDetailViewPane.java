/*
 * Edits the field tables of the issue detail view tab, each located by the element id its enum
 * constant holds. Adding selects a field's option in a table and submits, once per field. Removing
 * clicks delete links one at a time across all three tables.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The issue detail view tab of the board configuration: a table of fields for each section.
 */
public class IssueDetailViewPane extends AbstractComponent
{
    /** The field tables, by element id. */
    public enum DetailViewFieldTableId
    {
        GENERAL_FIELDS("ghx-detail-view-general-fields"),
        PEOPLE_FIELDS("ghx-detail-view-people-fields"),
        DATE_FIELDS("ghx-detail-view-date-fields");

        private final String tableId;

        DetailViewFieldTableId(String tableId)
        {
            this.tableId = tableId;
        }
    }

    private PageElement table(DetailViewFieldTableId tableId)
    {
        return elementFinder.find(By.id(tableId.tableId));
    }

    /** Adds each field (by id) through the table's add form. */
    public void addFieldsTable(DetailViewFieldTableId tableId, String... fieldIds)
    {
        final PageElement table = table(tableId);
        for (String fieldId : fieldIds)
        {
            table.find(By.cssSelector("select option[value=" + cssValue(fieldId) + "]")).select();
            table.find(By.cssSelector("[type=submit], .aui-button")).click();
            // The loop moves to the next field only after a row carrying this field id exists, so
            // each add has finished before the select is used again.
            waitUntil(() -> table.find(By.cssSelector("tr[data-field-id=" + cssValue(fieldId) + "]")).isPresent());
        }
    }

    /** Deletes every field of every table. */
    public void removeAllFields()
    {
        for (DetailViewFieldTableId tableId : DetailViewFieldTableId.values())
        {
            final PageElement table = table(tableId);
            List<PageElement> deletes = table.findAll(By.cssSelector("tr[data-field-id] .js-delete"));
            while (!deletes.isEmpty())
            {
                // The count before the click lets the wait see that a row went: with 3 delete
                // links it waits until fewer than 3 are found, then looks them up again, because
                // the old list holds elements from before the change.
                final int left = deletes.size();
                deletes.get(0).click();
                waitUntil(() -> table.findAll(By.cssSelector("tr[data-field-id] .js-delete")).size() < left);
                deletes = table.findAll(By.cssSelector("tr[data-field-id] .js-delete"));
            }
        }
    }
}
