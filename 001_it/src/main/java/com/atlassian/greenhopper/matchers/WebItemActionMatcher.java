/*
 * Hamcrest matcher that accepts a web item only when its id equals the expected string exactly.
 * WebItemSectionMatcher uses it to look for actions inside a section.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintActionsResponse;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** An action of a web section, by id such as "gh-sprint-delete". */
public class WebItemActionMatcher extends TypeSafeMatcher<SprintActionsResponse.WebItem>
{
    private final String id;

    public WebItemActionMatcher(String id)
    {
        this.id = id;
    }

    @Override
    protected boolean matchesSafely(SprintActionsResponse.WebItem item)
    {
        // Compared with String.equals, so an item with a null id does not match.
        return id.equals(item.id);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("an action with id ").appendValue(id);
    }
}
