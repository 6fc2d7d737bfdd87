/*
 * Replacement, written for this suite, of the host test library's matchers for Optional (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.matchers;

import java.util.Optional;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public final class OptionalMatchers
{
    private OptionalMatchers()
    {
    }

    /** Matches an empty Optional. */
    public static <T> Matcher<Optional<T>> none()
    {
        return new TypeSafeMatcher<Optional<T>>()
        {
            @Override
            protected boolean matchesSafely(Optional<T> item)
            {
                return !item.isPresent();
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("an empty Optional");
            }
        };
    }
}
