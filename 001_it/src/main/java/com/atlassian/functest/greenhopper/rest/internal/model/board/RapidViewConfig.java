/*
 * Holds one board's configuration as public fields filled by name from the answer. The three lists
 * start empty, so code reading them sees an empty list when nothing assigns them.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** The configuration of the board being viewed: columns, quick filters, swimlanes. */
public class RapidViewConfig
{
    public Long id;
    public String name;
    public boolean sprintSupportEnabled;
    public List<ColumnConfig> columns = new ArrayList<>();
    public List<QuickFilter> quickFilters = new ArrayList<>();
    public List<Swimlane> swimlanes = new ArrayList<>();
    public String swimlaneStrategy;

    public static class ColumnConfig
    {
        public Long id;
        public String name;
        /**
         * Status ids are kept as strings, not numbers, so they must be compared as text.
         */
        public List<String> statusIds = new ArrayList<>();
    }

    public static class QuickFilter
    {
        public Long id;
        public String name;
        public String query;
    }

    public static class Swimlane
    {
        public Long id;
        public String name;
        public String query;
    }
}
