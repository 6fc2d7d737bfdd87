package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import org.openqa.selenium.By;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * Reopens a closed sprint from the sprint report; lists how many of its issues cannot come back.
 */
public class ReopenSprintDialog extends AbstractGhDialog
{
    public ReopenSprintDialog()
    {
        super("ghx-dialog-reopen-sprint");
    }

    /**
     * Each assert reads the count of one row of the dialog; the message names that row when it
     * fails.
     */
    public void assertThatIssuesArePartOfAnotherActiveSprint(int count)
    {
        assertThat("issues in another active sprint", countOf("ghx-reopen-in-active-sprint"), is(count));
    }

    public void assertThatIssuesHaveBeenCompletedInAnotherSprint(int count)
    {
        assertThat("issues completed in another sprint", countOf("ghx-reopen-completed-in-sprint"), is(count));
    }

    public void assertThatIssuesWillBeMovedBack(int count)
    {
        assertThat("issues moved back to the sprint", countOf("ghx-reopen-moved-back"), is(count));
    }

    /** Reopens; the host then shows the reopened sprint in work mode. */
    public WorkMode clickReopen()
    {
        clickSubmit();
        waitUntilClosed();
        return pageBinder.bind(WorkMode.class);
    }

    /** The number shown in the count element of the row with that class. */
    private int countOf(String rowClass)
    {
        // Surrounding whitespace is trimmed, so " 3 " gives 3. Empty or non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(find(By.cssSelector("." + rowClass + " .ghx-count")).getText().trim());
    }
}
