/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

/** The where part of a query: its clauses are joined with AND. */
public class JqlClauseBuilder
{
    private final JqlQueryBuilder parent;
    private final List<String> clauses = new ArrayList<>();

    JqlClauseBuilder(JqlQueryBuilder parent)
    {
        this.parent = parent;
    }

    public JqlClauseBuilder project(String projectKey)
    {
        clauses.add("project = \"" + projectKey.replace("\"", "\\\"") + "\"");
        return this;
    }

    public JqlClauseBuilder issueTypeIsStandard()
    {
        clauses.add("issuetype in standardIssueTypes()");
        return this;
    }

    public JqlQueryBuilder endWhere()
    {
        return parent;
    }

    public Query buildQuery()
    {
        return parent.buildQuery();
    }

    String toJql()
    {
        return String.join(" AND ", clauses);
    }
}
