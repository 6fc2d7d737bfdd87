/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.query;

/** A search, held as its JQL text. */
public class Query
{
    private final String queryString;

    /**
     * Jira's Query is an interface; this stub is a concrete class that holds only the JQL text.
     */
    public Query(String queryString)
    {
        this.queryString = queryString;
    }

    @Override
    public String toString()
    {
        return queryString;
    }
}
