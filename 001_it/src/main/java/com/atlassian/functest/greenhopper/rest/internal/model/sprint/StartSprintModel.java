package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** The start-sprint dialog's model: the values it offers. */
public class StartSprintModel
{
    public Long sprintId;
    public Long rapidViewId;
    public String defaultName;
    /**
     * Host display strings, passed unchanged by StartSprintRequest.create.
     */
    public String defaultStartDate;
    public String defaultEndDate;
    public String goal;
    /**
     * Primitive flags read false when the answer leaves them out.
     */
    public boolean autoStartStop;
    public boolean canUpdateDates;
    /** Keys of the sprint's issues that are not done, those without an estimate, and those without a remaining time. */
    public List<String> issuesForSprint = new ArrayList<>();
    public List<String> issuesNotEstimated = new ArrayList<>();
    public List<String> noTrackingEstimateIssues = new ArrayList<>();
}
