package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** The kanban backlog's plan data, with the parents of listed sub-tasks that the board hides. */
public class KanbanPlanningData extends PlanningData
{
    /**
     * Kept apart from the inherited issues list.
     */
    public List<RapidBoardIssue> missingParents = new ArrayList<>();
}
