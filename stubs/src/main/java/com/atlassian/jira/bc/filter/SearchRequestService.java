/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface SearchRequestService
{
    Collection<SearchRequest> getOwnedFilters(ApplicationUser user);
}
