package com.atlassian.functest.greenhopper.rest.internal.model;

import com.atlassian.jira.rest.api.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;

/** The saved filters whose names match a query, as the board creation's filter picker lists them. */
public class SavedFilterListModel
{
    /**
     * The query text these filters matched.
     */
    public String query;
    public List<Filter> filters = new ArrayList<>();
    /** Set only when the query is refused. */
    public ErrorCollection errors;

    /**
     * One matching filter, with its owner given as a plain string.
     */
    public static class Filter
    {
        public Long id;
        public String name;
        public String owner;
    }
}
