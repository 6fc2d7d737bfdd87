/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

/** The order-by part of a query. */
public class JqlOrderByBuilder
{
    private final JqlQueryBuilder parent;
    private final List<String> fields = new ArrayList<>();

    JqlOrderByBuilder(JqlQueryBuilder parent)
    {
        this.parent = parent;
    }

    public JqlOrderByBuilder add(String fieldName)
    {
        fields.add(fieldName);
        return this;
    }

    public Query buildQuery()
    {
        return parent.buildQuery();
    }

    String toJql()
    {
        return fields.isEmpty() ? "" : "ORDER BY " + String.join(", ", fields);
    }
}
