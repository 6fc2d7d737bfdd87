/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rank;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RankService
{
    ServiceOutcome<CustomField> getDefaultRankField();

    List<CustomField> getRankFields();

    boolean isRankField(Long customFieldId);

    /** Negative when the first issue ranks higher, positive when lower, 0 for the same place. */
    int compareIssuePosition(Long rankFieldId, Issue issue, Issue otherIssue);

    ServiceOutcome<RankChange> rankFirst(ApplicationUser user, Long rankFieldId, Issue issue);

    ServiceOutcome<RankChange> rankLast(ApplicationUser user, Long rankFieldId, Issue issue);

    ServiceOutcome<RankChange> rankBefore(ApplicationUser user, Long rankFieldId, Issue issue, Issue rankBeforeIssue);

    ServiceOutcome<RankChange> rankAfter(ApplicationUser user, Long rankFieldId, Issue issue, Issue rankAfterIssue);
}
