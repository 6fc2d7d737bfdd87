/*
 * Page object of the release dialog: callers type a name, can open the date picker and pick a day,
 * then submit. The nested popup is bound through the page binder, so its @WaitUntil method holds
 * binding until the picker is visible, before selectDate can run.
 */
package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * Releases the done issues of a kanban board as a new version.
 */
public class ReleaseIssuesDialog extends AbstractGhDialog
{
    public ReleaseIssuesDialog()
    {
        super("ghx-dialog-release");
    }

    public ReleaseIssuesDialog typeReleaseName(String name)
    {
        setField(By.id("ghx-release-name"), name);
        return this;
    }

    /** Opens the date picker of the release date. */
    public CalendarPopup openCalendarPopup()
    {
        find(By.id("ghx-release-date-trigger")).click();
        return pageBinder.bind(CalendarPopup.class);
    }

    public void clickSubmitButton()
    {
        clickSubmit();
        waitUntilClosed();
    }

    /** The date picker shown over the dialog. */
    public static class CalendarPopup
    {
        @Inject
        private PageElementFinder elementFinder;

        private PageElement getCalendar()
        {
            // Either of the two selectors can match, covering both date picker markups; the first
            // element found is used.
            return elementFinder.find(By.cssSelector(".calendar.active, .aui-datepicker-dialog"));
        }

        @WaitUntil
        public void waitForCalendar()
        {
            Poller.waitUntilTrue(getCalendar().timed().isVisible());
        }

        /** Clicks the day of the month shown. */
        public void selectDate(String dayOfMonth)
        {
            for (PageElement day : getCalendar().findAll(By.cssSelector("td.day, td[data-handler='selectDay']")))
            {
                // Days of the adjacent months carry othermonth and can repeat a number (a trailing
                // "30" of the previous month, say), so they are skipped; the first remaining match
                // is clicked.
                if (day.getText().trim().equals(dayOfMonth) && !day.hasClass("othermonth"))
                {
                    day.click();
                    return;
                }
            }
            throw new IllegalStateException("No day " + dayOfMonth + " in the calendar");
        }
    }
}
