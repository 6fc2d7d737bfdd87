/*
 * Hamcrest matcher for a substring test that ignores case by lowering both strings before calling
 * contains.
 */
package com.atlassian.greenhopper.matchers;

import java.util.Locale;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** Text that contains the given text, ignoring case. */
public class CaseInsensitiveContainsStringMatcher extends TypeSafeMatcher<String>
{
    private final String substring;

    public CaseInsensitiveContainsStringMatcher(String substring)
    {
        this.substring = substring;
    }

    @Override
    protected boolean matchesSafely(String text)
    {
        // Locale.ROOT keeps the lowering independent of the machine's default locale, so "TITLE"
        // still contains "title" under a Turkish default locale.
        return text.toLowerCase(Locale.ROOT).contains(substring.toLowerCase(Locale.ROOT));
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a text containing (ignoring case) ").appendValue(substring);
    }
}
