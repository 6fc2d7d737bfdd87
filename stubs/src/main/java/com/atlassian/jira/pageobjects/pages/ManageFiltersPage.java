/*
 * Replacement, written for this suite, of the host's manage-filters page object (outside code
 * that no registry serves): {base}/secure/ManageFilters.jspa; each filter row has the actions
 * trigger #filter-actions-ID and the operation links #OPERATION-ID, e.g. #delete-filter-10000,
 * which open the operation's dialog #OPERATION-dialog.
 */
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.jira.pageobjects.dialogs.JiraDialog;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import org.openqa.selenium.By;

public class ManageFiltersPage extends AbstractJiraPage
{
    public enum Operation
    {
        DELETE("delete-filter");

        private final String id;

        Operation(String id)
        {
            this.id = id;
        }
    }

    @Override
    public String getUrl()
    {
        return "/secure/ManageFilters.jspa";
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("manage-filters"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    /** Opens the filter's actions, picks the operation and binds its dialog. */
    public JiraDialog selectFilterOperation(Long filterId, Operation operation)
    {
        elementFinder.find(By.id("filter-actions-" + filterId)).click();
        elementFinder.find(By.id(operation.id + "-" + filterId)).click();
        return pageBinder.bind(JiraDialog.class, operation.id + "-dialog");
    }
}
