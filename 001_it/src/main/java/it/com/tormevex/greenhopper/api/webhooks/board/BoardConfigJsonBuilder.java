/*
 * Creates an adjustable copy of a BoardConfigJson, so a test can describe an expected board
 * configuration by changing only the parts an operation should alter. The constructor reads all
 * nine properties from an existing configuration. Each fluent method replaces one property and
 * returns the builder for chaining. build passes the current values to the BoardConfigJson
 * constructor in a fixed order.
 */
package it.com.tormevex.greenhopper.api.webhooks.board;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;

class BoardConfigJsonBuilder
{
    private Long id;
    private String name;
    private String type;
    private String self;
    private BoardConfigJson.RelationJson filter;
    private BoardConfigJson.SubQueryJson subQuery;
    private BoardConfigJson.ColumnConfigBean columnConfig;
    private BoardConfigJson.EstimationConfigJson estimation;
    private BoardConfigJson.RankingConfigJson ranking;

    /**
     * Starts from the given configuration, so any property not overridden afterwards keeps the
     * value its getter returned here; a null argument fails at the first getter call.
     */
    public BoardConfigJsonBuilder(final BoardConfigJson c)
    {
        id = c.getId();
        name = c.getName();
        type = c.getType();
        self = c.getSelf();
        filter = c.getFilter();
        subQuery = c.getSubQuery();
        columnConfig = c.getColumnConfig();
        estimation = c.getEstimation();
        ranking = c.getRanking();
    }

    public BoardConfigJsonBuilder id(final Long id)
    {
        this.id = id;
        return this;
    }

    public BoardConfigJsonBuilder name(final String name)
    {
        this.name = name;
        return this;
    }

    public BoardConfigJsonBuilder type(final String type)
    {
        this.type = type;
        return this;
    }

    public BoardConfigJsonBuilder self(final String self)
    {
        this.self = self;
        return this;
    }

    public BoardConfigJsonBuilder filter(final BoardConfigJson.RelationJson filter)
    {
        this.filter = filter;
        return this;
    }

    /**
     * Passing null here is how the tests express an expected configuration that has no sub-query.
     */
    public BoardConfigJsonBuilder setSubQuery(final BoardConfigJson.SubQueryJson subQuery)
    {
        this.subQuery = subQuery;
        return this;
    }

    public BoardConfigJsonBuilder columnConfig(final BoardConfigJson.ColumnConfigBean columnConfig)
    {
        this.columnConfig = columnConfig;
        return this;
    }

    public BoardConfigJsonBuilder estimation(final BoardConfigJson.EstimationConfigJson estimation)
    {
        this.estimation = estimation;
        return this;
    }

    public BoardConfigJsonBuilder ranking(final BoardConfigJson.RankingConfigJson ranking)
    {
        this.ranking = ranking;
        return this;
    }

    /**
     * Each call makes a new object from the current field values, so the builder can be changed
     * and built again; the argument order must match the BoardConfigJson constructor.
     */
    public BoardConfigJson build()
    {
        return new BoardConfigJson(id, name, type, self, filter, subQuery, columnConfig, estimation, ranking);
    }
}
