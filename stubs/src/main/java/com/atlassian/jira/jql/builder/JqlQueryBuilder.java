/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

/** Builds a query from a where part and an order-by part. */
public class JqlQueryBuilder
{
    private final JqlClauseBuilder where = new JqlClauseBuilder(this);
    private final JqlOrderByBuilder orderBy = new JqlOrderByBuilder(this);

    public static JqlQueryBuilder newBuilder()
    {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where()
    {
        return where;
    }

    public JqlOrderByBuilder orderBy()
    {
        return orderBy;
    }

    public Query buildQuery()
    {
        final String clauses = where.toJql();
        final String order = orderBy.toJql();
        // Joins plain JQL text here; the host's builder builds the where clause and order-by as
        // objects.
        return new Query(clauses.isEmpty() ? order : order.isEmpty() ? clauses : clauses + " " + order);
    }
}
