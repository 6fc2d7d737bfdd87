/*
 * Hamcrest matcher for a web section: it first requires an exact id match and then checks each
 * listed action matcher against the section's actions. Both factories build the same matcher. The
 * present flag decides whether every listed action must be found or every one must be missing.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintActionsResponse;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/** A web section by id, holding (or not holding) the given actions. */
public class WebItemSectionMatcher extends TypeSafeMatcher<SprintActionsResponse.WebSection>
{
    private final String id;
    private final List<WebItemActionMatcher> actions;
    private final boolean present;

    private WebItemSectionMatcher(String id, boolean present, WebItemActionMatcher... actions)
    {
        this.id = id;
        this.present = present;
        // Fixed-size list view over the varargs array. With no actions given, only the id is
        // checked.
        this.actions = Arrays.asList(actions);
    }

    /** The section holds every one of the actions. */
    public static Matcher<SprintActionsResponse.WebSection> webItemSection(String id, WebItemActionMatcher... actions)
    {
        return new WebItemSectionMatcher(id, true, actions);
    }

    /** The section holds none of the actions. */
    public static Matcher<SprintActionsResponse.WebSection> webItemSectionWithAbsentActions(String id, WebItemActionMatcher... actions)
    {
        return new WebItemSectionMatcher(id, false, actions);
    }

    @Override
    protected boolean matchesSafely(SprintActionsResponse.WebSection section)
    {
        if (!id.equals(section.id))
        {
            return false;
        }
        // For present=true and actions [delete, edit], a section holding only delete fails at
        // edit. For present=false, the same section fails at delete. The first mismatch ends the
        // check.
        for (WebItemActionMatcher action : actions)
        {
            final boolean found = section.actions.stream().anyMatch(action::matches);
            if (found != present)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void describeTo(Description description)
    {
        // appendList asks each action matcher for its own description, giving text such as: a
        // section with id "s" holding [an action with id "gh-sprint-delete"].
        description.appendText("a section with id ").appendValue(id).appendText(present ? " holding " : " without ")
                .appendList("[", ", ", "]", actions);
    }
}
