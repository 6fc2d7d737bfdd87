package com.atlassian.functest.greenhopper.rest.internal.model.board;

import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;

import java.util.ArrayList;
import java.util.List;

/** Answers of the kanban backlog resource. */
public class KanbanPlanModeResourceData
{
    /** Answer of disbanding the backlog column: the board's columns after it. */
    public static class DisableKanPlanData
    {
        public boolean isSuccessful;
        /**
         * Starts as an empty list, not null.
         */
        public List<RapidListConfig.Column> columns = new ArrayList<>();
    }
}
