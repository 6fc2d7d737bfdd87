/*
 * Holds a board's configuration as the public API returns it, with nested types for the filter
 * link, sub-query, columns, estimation and ranking. Every type extends Bean, so whole
 * configurations are compared by field values and print readably in failures.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;

import java.util.List;

/** A board's configuration: filter, sub-query (kanban), columns, estimation (scrum) and rank field. */
public class BoardConfigJson extends Bean
{
    private Long id;
    private String name;
    /**
     * The board type as the host names it, such as "scrum".
     */
    private String type;
    private String self;
    /**
     * Only the filter's id and self link are carried, not its query.
     */
    private RelationJson filter;
    private SubQueryJson subQuery;
    private ColumnConfigBean columnConfig;
    private EstimationConfigJson estimation;
    private RankingConfigJson ranking;

    /**
     * Lets an expected configuration be built to compare with a decoded one; Bean equality checks
     * every field, so a part left null here matches only a null part there.
     */
    public BoardConfigJson(Long id, String name, String type, String self, RelationJson filter, SubQueryJson subQuery,
            ColumnConfigBean columnConfig, EstimationConfigJson estimation, RankingConfigJson ranking)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.self = self;
        this.filter = filter;
        this.subQuery = subQuery;
        this.columnConfig = columnConfig;
        this.estimation = estimation;
        this.ranking = ranking;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getSelf()
    {
        return self;
    }

    public RelationJson getFilter()
    {
        return filter;
    }

    public SubQueryJson getSubQuery()
    {
        return subQuery;
    }

    public ColumnConfigBean getColumnConfig()
    {
        return columnConfig;
    }

    public EstimationConfigJson getEstimation()
    {
        return estimation;
    }

    public RankingConfigJson getRanking()
    {
        return ranking;
    }

    /** A link to another entity of the host: its id and self URL. */
    public static class RelationJson extends Bean
    {
        /**
         * The id is text here, while board and epic ids are numbers.
         */
        private String id;
        private String self;

        public String getId()
        {
            return id;
        }

        public String getSelf()
        {
            return self;
        }
    }

    /**
     * The extra query narrowing a board, kept as raw text, so equality compares it exactly.
     */
    public static class SubQueryJson extends Bean
    {
        private String query;

        public SubQueryJson(String query)
        {
            this.query = query;
        }

        public String getQuery()
        {
            return query;
        }
    }

    public static class ColumnConfigBean extends Bean
    {
        private List<ColumnJson> columns;
        /**
         * This type has no setters or constructor arguments, so its values come from decoding.
         */
        private String constraintType;

        public List<ColumnJson> getColumns()
        {
            return columns;
        }

        public String getConstraintType()
        {
            return constraintType;
        }
    }

    public static class ColumnJson extends Bean
    {
        private String name;
        private List<RelationJson> statuses;
        /**
         * min and max have no getters, yet Bean equality still compares them, so two columns with
         * the same name and statuses differ when their limits do.
         */
        private Integer min;
        private Integer max;

        public String getName()
        {
            return name;
        }

        public List<RelationJson> getStatuses()
        {
            return statuses;
        }
    }

    public static class EstimationConfigJson extends Bean
    {
        private String type;
        private EstimationFieldJson field;

        public EstimationConfigJson(String type, EstimationFieldJson field)
        {
            this.type = type;
            this.field = field;
        }

        public String getType()
        {
            return type;
        }

        public EstimationFieldJson getField()
        {
            return field;
        }
    }

    /**
     * fieldId is the host's field key, in the form "customfield_" plus a number, as EpicClient
     * builds such keys.
     */
    public static class EstimationFieldJson extends Bean
    {
        private String fieldId;
        private String displayName;

        public EstimationFieldJson(String fieldId, String displayName)
        {
            this.fieldId = fieldId;
            this.displayName = displayName;
        }

        public String getFieldId()
        {
            return fieldId;
        }

        public String getDisplayName()
        {
            return displayName;
        }
    }

    public static class RankingConfigJson extends Bean
    {
        /**
         * The rank custom field's numeric id, the same kind of value RankBefore and RankAfter take
         * as customFieldId.
         */
        private Long rankCustomFieldId;

        public Long getRankCustomFieldId()
        {
            return rankCustomFieldId;
        }
    }
}
