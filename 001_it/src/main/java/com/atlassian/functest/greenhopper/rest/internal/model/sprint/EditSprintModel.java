package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** The sprint edit dialog's model. */
public class EditSprintModel
{
    public SprintModel sprint;
    /**
     * Whether the dialog lets the sprint's start and end dates be edited.
     */
    public boolean canUpdateDates;
}
