/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rapid;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.List;

public interface SavedFilterService
{
    ServiceOutcome<SearchRequest> createSavedFilter(ApplicationUser user, String name, Query query, SharedEntity.SharePermissions permissions);

    ServiceOutcome<Void> deleteSavedFilter(ApplicationUser user, Long filterId);

    ServiceOutcome<List<SearchRequest>> getSavedFiltersForUser(ApplicationUser user);
}
