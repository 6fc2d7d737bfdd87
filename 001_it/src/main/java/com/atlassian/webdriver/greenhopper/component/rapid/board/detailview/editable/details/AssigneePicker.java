/*
 * Page object for the assignee field. It adds the Assign to me link to the single-select picker,
 * and both actions and assertions on the link are scoped to this field's container.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The assignee field of the editable details view, with its "Assign to me" link.
 */
public class AssigneePicker extends AbstractSingleSelectPicker<AssigneePicker>
{
    public AssigneePicker(String fieldId)
    {
        super(fieldId);
    }

    private PageElement assignToMeLink()
    {
        // Looks for the link only inside this field's container.
        return container().find(By.className("js-assign-to-me"));
    }

    public AssigneePicker assignToMe()
    {
        assignToMeLink().click();
        // No editor is opened here; after the click the method waits as waitForSuccess defines:
        // not editing, not saving, no error.
        return waitForSuccess();
    }

    public void assertAssigneToMeLinkPresent()
    {
        // Checks presence only, so a link that is present but hidden passes.
        assertTrue("Assign to me link should be present", assignToMeLink().isPresent());
    }

    public void assertAssigneToMeLinkNotPresent()
    {
        assertFalse("Assign to me link should not be present", assignToMeLink().isPresent());
    }
}
