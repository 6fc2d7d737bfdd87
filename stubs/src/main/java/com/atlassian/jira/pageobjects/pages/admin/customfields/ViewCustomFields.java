/*
 * Replacement, written for this suite, of the host's custom fields admin page object (outside
 * code that no registry serves): {base}/secure/admin/ViewCustomFields.jspa, rows of
 * table#custom-fields with data-custom-field-id, the name in .field-name and the description in
 * .field-description.
 */
package com.atlassian.jira.pageobjects.pages.admin.customfields;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class ViewCustomFields extends AbstractJiraPage
{
    @Override
    public String getUrl()
    {
        return "/secure/admin/ViewCustomFields.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("custom-fields"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** The listed field with this id (such as customfield_10000). */
    public CustomField getCustomField(String customFieldId)
    {
        return new CustomField(elementFinder.find(By.cssSelector("#custom-fields tr[data-custom-field-id='" + customFieldId + "']")));
    }

    public static class CustomField
    {
        private final PageElement row;

        CustomField(PageElement row)
        {
            this.row = row;
        }

        public String getName()
        {
            return row.find(By.className("field-name")).getText().trim();
        }

        public String getDescription()
        {
            return row.find(By.className("field-description")).getText().trim();
        }
    }
}
