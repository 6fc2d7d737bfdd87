package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.openqa.selenium.By;

/**
 * Creates a future sprint from plan mode, with its name, duration, dates and automatic start and
 * completion.
 */
public class CreateSprintDialog extends AbstractGhDialog
{
    /** How the date fields take a date and time, as the host's default date-time picker format. */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd/MMM/yy h:mm a").withLocale(Locale.ENGLISH);

    public CreateSprintDialog()
    {
        super("ghx-dialog-create-sprint");
    }

    /**
     * Replaces the name the field held.
     */
    public CreateSprintDialog setName(String name)
    {
        setField(By.id("ghx-sprint-name"), name);
        return this;
    }

    /** Picks the duration option by its value, such as "2" (weeks) or "custom". */
    public CreateSprintDialog setDuration(String duration)
    {
        for (PageElement option : find(By.id("ghx-sprint-duration")).findAll(By.tagName("option")))
        {
            // Compared with the option's value, not its text; a null duration throws
            // NullPointerException.
            if (duration.equals(option.getValue()))
            {
                option.select();
                return this;
            }
        }
        // An unknown value throws rather than leaving the duration unchanged.
        throw new IllegalStateException("No sprint duration " + duration);
    }

    public CreateSprintDialog setStartDate(DateTime startDate)
    {
        // Printed with an English month abbreviation and a 12-hour clock, so 14:30 types as 2:30
        // PM after the day, month and two-digit year.
        setField(By.id("ghx-sprint-start-date"), DATE_FORMAT.print(startDate));
        return this;
    }

    public CreateSprintDialog setEndDate(DateTime endDate)
    {
        // Same format as the start date.
        setField(By.id("ghx-sprint-end-date"), DATE_FORMAT.print(endDate));
        return this;
    }

    public CreateSprintDialog toggleAutoManaged()
    {
        // Each click flips the checkbox; calling twice leaves it as it was.
        find(By.id("ghx-sprint-auto-managed")).click();
        return this;
    }

    public void createSprint()
    {
        // Returns only after the dialog has closed.
        clickSubmit();
        waitUntilClosed();
    }
}
