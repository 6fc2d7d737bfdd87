/*
 * Hamcrest matcher that accepts a board from the boards list whose id equals the expected id.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;

import java.util.Objects;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** A board of the boards list, by id. */
public class RapidViewMatcher extends TypeSafeMatcher<RapidView>
{
    private final Long id;

    public RapidViewMatcher(Long id)
    {
        this.id = id;
    }

    @Override
    protected boolean matchesSafely(RapidView view)
    {
        // Objects.equals compares the Long values rather than references, and a null expected id
        // matches only a board whose id is also null.
        return Objects.equals(id, view.id);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a board with id ").appendValue(id);
    }
}
