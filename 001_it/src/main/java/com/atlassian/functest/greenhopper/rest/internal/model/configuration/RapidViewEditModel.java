/*
 * Models the whole board configuration answer as public fields, grouped into nested classes that
 * each cover one section: swimlanes, owner, filter, admins, columns, card colours, card layout,
 * detail view and working days. The swimlane, admin, column and working-day sections reuse models
 * defined elsewhere. Card layout and detail view each hold two lists that start empty, one for the
 * fields in use and one for those still available. CardLayoutFieldMode pairs each card view with
 * the text sent for it.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import com.atlassian.functest.greenhopper.rest.internal.model.Swimlane;
import com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays.WorkingDaysConfigModel;

import java.util.ArrayList;
import java.util.List;

/** Everything the board configuration page edits. */
public class RapidViewEditModel
{
    public Long id;
    public String name;
    public boolean canEdit;
    public boolean warnBeforeEditingOwner;
    public boolean isKanPlanEnabled;
    public boolean showDaysInColumn;
    public boolean showEpicAsPanel;
    public boolean sprintSupportEnabled;
    public boolean isOldDoneIssuesCutoffConfigurable;
    /** How long done issues stay on a kanban board, such as "-2w". */
    public String oldDoneIssuesCutoff;
    public SwimlanesConfig swimlanesConfig;
    public Owner owner;
    public FilterConfig filterConfig;
    public BoardAdminsModel boardAdmins;
    /**
     * Reuses RapidListConfig, so the column statuses here also compare by id.
     */
    public RapidListConfig rapidListConfig;
    public CardColorConfig cardColorConfig;
    public CardLayoutConfig cardLayoutConfig;
    public DetailViewFieldConfig detailViewFieldConfig;
    public WorkingDaysConfigModel workingDaysConfig;

    public Long getId()
    {
        return id;
    }

    public static class SwimlanesConfig
    {
        public String swimlaneStrategy;
        public List<Swimlane> swimlanes = new ArrayList<>();
    }

    public static class Owner
    {
        public String userName;
        public String displayName;
    }

    public static class FilterConfig
    {
        public Long id;
        public String name;
        public String query;
    }

    public static class CardColorConfig
    {
        public String cardColorStrategy;
        public boolean canEdit;
    }

    public static class CardLayoutConfig
    {
        public List<CardLayoutFieldEntry> currentFields = new ArrayList<>();
        public List<CardLayoutFieldEntry> availableFields = new ArrayList<>();
    }

    public static class CardLayoutFieldEntry
    {
        public Long id;
        public String fieldId;
        public String name;
        public String mode;
        /**
         * position is boxed, so an entry the answer gives no position for holds null.
         */
        public Integer position;
        public boolean isValid;

        /**
         * Returns the boxed id, which is null when the answer gives none, so unboxing it can
         * throw.
         */
        public Long getId()
        {
            return id;
        }
    }

    /** The views a card field is shown in, by the names the resources take. */
    public enum CardLayoutFieldMode
    {
        /**
         * Each constant's mode name equals its own name, so getModeName and name() return the same
         * text for both constants.
         */
        PLAN("PLAN"), WORK("WORK");

        private final String modeName;

        CardLayoutFieldMode(String modeName)
        {
            this.modeName = modeName;
        }

        /**
         * Callers should read this rather than name() when building a request, so that renaming a
         * constant leaves the text sent unchanged.
         */
        public String getModeName()
        {
            return modeName;
        }
    }

    public static class DetailViewFieldConfig
    {
        public List<DetailViewFieldEntry> currentFields = new ArrayList<>();
        public List<DetailViewFieldEntry> availableFields = new ArrayList<>();
    }

    public static class DetailViewFieldEntry
    {
        public Long id;
        public String fieldId;
        public String name;
        public String category;
        public Integer position;
        public boolean isValid;
        public boolean isEstimationField;

        /**
         * Returns the boxed id, which may be null, so unboxing it can throw.
         */
        public Long getId()
        {
            return id;
        }
    }
}
