/*
 * Hamcrest matcher that accepts an edit-sprint model whose nested sprint carries exactly the given
 * name.
 */
package com.atlassian.greenhopper.matchers;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.EditSprintModel;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/** The edit-sprint model of a sprint with the given name. */
public class EditSprintModelNameMatcher extends TypeSafeMatcher<EditSprintModel>
{
    private final String name;

    public EditSprintModelNameMatcher(String name)
    {
        this.name = name;
    }

    @Override
    protected boolean matchesSafely(EditSprintModel model)
    {
        // A model without a sprint fails instead of throwing; names compare case-sensitively, so
        // "Sprint 1" does not match "sprint 1".
        return model.sprint != null && name.equals(model.sprint.name);
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a sprint named ").appendValue(name);
    }
}
