/*
 * Models the plan mode's data for one board as public fields with nested entry types. Sprints
 * refer to issues by id through issuesIds instead of embedding them, so a sprint's issues are
 * found by matching those ids against the issues list.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionInListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Everything the plan mode shows: the issues, sprints, epics and versions of a board. */
public class PlanningData
{
    public Long rapidViewId;
    public Long rankCustomFieldId;
    public boolean canManageSprints;
    public boolean canCreateIssue;
    public List<RapidBoardIssue> issues = new ArrayList<>();
    public List<SprintPlanEntry> sprints = new ArrayList<>();
    public List<ProjectEntry> projects = new ArrayList<>();
    /**
     * Both column entries hold their status ids as strings, the same type as
     * RapidBoardIssue.statusId, so the two compare directly.
     */
    public ColumnEntry backlogColumn;
    public ColumnEntry selectedForDevelopmentColumn;
    public EpicData epicData;
    public VersionData versionData;

    public static class SprintPlanEntry
    {
        public Long id;
        public Long sequence;
        public String name;
        public String state;
        public String goal;
        /**
         * The dates stay as the strings received and are not parsed.
         */
        public String startDate;
        public String endDate;
        public List<Long> issuesIds = new ArrayList<>();

        public Long getId()
        {
            return id;
        }
    }

    public static class ProjectEntry
    {
        public Long id;
        public String key;
        public String name;
    }

    public static class ColumnEntry
    {
        public Long id;
        public String name;
        public List<String> statusIds = new ArrayList<>();
        public boolean isKanPlanColumn;
    }

    public static class EpicData
    {
        public List<RapidBoardIssue> epics = new ArrayList<>();
        public boolean canEditEpics;
        public boolean canCreateEpic;
    }

    public static class VersionData
    {
        /**
         * Keyed by project id, with each value listing that project's versions.
         */
        public Map<Long, List<VersionInListModel>> versionsPerProject = new HashMap<>();
        public boolean canCreateVersion;
    }
}
