/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rapid.view;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;

/** Sets up a board step by step; each step adds its problems to errors. */
public interface RapidViewCreationService
{
    /** The new board's id, or null when errors were added. */
    Long createNewRapidView(ApplicationUser user, String name, Long savedFilterId, ErrorCollection errors);

    void setStatusMappings(ApplicationUser user, Long rapidViewId, List<Column> columns, ErrorCollection errors);

    void setQuickFilters(ApplicationUser user, Long rapidViewId, List<QuickFilter> quickFilters, ErrorCollection errors);

    void setSwimlanes(ApplicationUser user, Long rapidViewId, List<Swimlane> swimlanes, ErrorCollection errors);

    void setStatisticsField(ApplicationUser user, Long rapidViewId, StatisticsField statisticsField, ErrorCollection errors);
}
