/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.issuetype;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface ManagedIssueTypesService
{
    ServiceOutcome<IssueType> getStoryIssueType();
}
