/*
 * Hamcrest matcher that accepts a board statistic field only when its id equals the expected
 * string exactly, case included. Its description reads like: a statistic with id "issueCount_".
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** A board statistic, by id such as "issueCount_". */
public class StatisticsFieldIdMatcher extends TypeSafeMatcher<StatisticsField>
{
    private final String id;

    public StatisticsFieldIdMatcher(String id)
    {
        this.id = id;
    }

    @Override
    protected boolean matchesSafely(StatisticsField field)
    {
        // A field with a null id never matches, because String.equals returns false for null.
        return id.equals(field.id);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a statistic with id ").appendValue(id);
    }
}
