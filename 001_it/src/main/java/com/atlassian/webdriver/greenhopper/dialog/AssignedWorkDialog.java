/*
 * Reads the sprint's assigned work dialog. Each reader returns a timed query or condition, so a
 * caller can poll it instead of reading it once.
 */
package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import org.openqa.selenium.By;

/**
 * The sprint's assigned work: the issues and remaining time estimate per assignee.
 */
public class AssignedWorkDialog extends AbstractGhDialog
{
    public AssignedWorkDialog()
    {
        super("ghx-dialog-assigned-work");
    }

    public TimedCondition isVisible()
    {
        return getDialog().timed().isVisible();
    }

    /** The remaining estimate of the assignee's row, as shown. */
    public TimedQuery<String> getRemainingTimeEstimateByAssignee(String assignee)
    {
        // The row is the one whose assignee cell, with whitespace normalized, equals the given
        // name exactly. The remaining estimate cell of that row is then read.
        return find(By.xpath(".//tr[td[contains(@class,'ghx-assignee')][normalize-space(.)='" + assignee + "']]"
                + "/td[contains(@class,'ghx-remaining-estimate')]")).timed().getText();
    }

    public TimedQuery<String> getTotalRemainingTimeEstimate()
    {
        return find(By.cssSelector("tfoot .ghx-remaining-estimate, .ghx-total .ghx-remaining-estimate")).timed().getText();
    }

    public TimedCondition isRemainingTimeEstimatePresent()
    {
        // Present only checks that an estimate cell exists in the dialog; the next method also
        // needs it to be shown.
        return find(By.className("ghx-remaining-estimate")).timed().isPresent();
    }

    public TimedCondition isRemainingTimeEstimateDisplayed()
    {
        return find(By.className("ghx-remaining-estimate")).timed().isVisible();
    }
}
