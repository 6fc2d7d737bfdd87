/*
 * Hamcrest matcher that accepts a manage-boards table row whose shown name equals the expected
 * name exactly, and on failure reports the row's actual name.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.webdriver.greenhopper.component.rapid.management.RapidViewListRow;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** A row of the manage-boards table, by board name. */
public class RapidViewListRowMatcher extends TypeSafeMatcher<RapidViewListRow>
{
    private final String name;

    public RapidViewListRowMatcher(String name)
    {
        this.name = name;
    }

    @Override
    protected boolean matchesSafely(RapidViewListRow row)
    {
        return name.equals(row.getName());
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a board row named ").appendValue(name);
    }

    @Override
    protected void describeMismatchSafely(RapidViewListRow row, Description mismatch)
    {
        // Printing just the row's name keeps a failure readable, where the default mismatch would
        // print the row object itself.
        mismatch.appendText("was the row ").appendValue(row.getName());
    }
}
