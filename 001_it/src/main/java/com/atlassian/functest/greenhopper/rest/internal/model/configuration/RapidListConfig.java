/*
 * Models a board's column setup: the columns and the statuses each one holds, the statuses in no
 * column, the statistics that can be chosen and the one in use, and the board's workflow. Every
 * list starts empty, so callers can read it without a null check when the answer omits it.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;

import java.util.ArrayList;
import java.util.List;

/** A board's columns: the statuses mapped to each, the unmapped ones and the column statistic. */
public class RapidListConfig
{
    public Long rapidViewId;
    public List<Column> mappedColumns = new ArrayList<>();
    public List<Status> unmappedStatuses = new ArrayList<>();
    public List<StatisticsField> statisticsFields = new ArrayList<>();
    public StatisticsField currentStatisticsField;
    public WorkflowModel workflow;
    public boolean canEdit;

    public static class Column
    {
        public Long id;
        public String name;
        /**
         * Status equals compares ids only, so contains or remove on this list matches a status by
         * its id whatever its other fields hold.
         */
        public List<Status> mappedStatuses = new ArrayList<>();
        public Double min;
        public Double max;
        public boolean isKanPlanColumn;

        @Override
        public String toString()
        {
            // Prints mappedStatuses through Status.toString, which shows each status's id and
            // name.
            return "Column{id=" + id + ", name=" + name + ", mappedStatuses=" + mappedStatuses + "}";
        }
    }

    public static class WorkflowModel
    {
        public String name;
        public boolean usingSimplifiedWorkflow;
        public boolean canSimplifyWorkflow;
        public boolean isProjectAdmin;
    }
}
