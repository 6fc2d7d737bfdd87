package com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays;

/** Which days of the week a board counts as working days. */
public class WeekDaysModel
{
    public Long rapidViewId;
    /**
     * Each day is a primitive and reads false, a non-working day, until set.
     */
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;
}
