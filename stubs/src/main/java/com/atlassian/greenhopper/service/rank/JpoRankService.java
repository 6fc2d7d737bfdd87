/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rank;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Ranks items (issues or other ids) within a rank domain (a rank field id or any other long). */
public interface JpoRankService
{
    ServiceOutcome<BatchRankChange> rankBefore(List<Long> ids, long anchorId, long domain, ApplicationUser user);

    ServiceOutcome<BatchRankChange> rankAfter(List<Long> ids, long anchorId, long domain, ApplicationUser user);

    ServiceOutcome<BatchRankChange> rankFirst(List<Long> ids, long domain, ApplicationUser user);

    ServiceOutcome<BatchRankChange> rankLast(List<Long> ids, long domain, ApplicationUser user);

    ServiceOutcome<BatchRankChange> rankBeforeVirtualIds(List<Long> ids, long anchorId, long domain);

    ServiceOutcome<BatchRankChange> rankAfterVirtualIds(List<Long> ids, long anchorId, long domain);

    ServiceOutcome<BatchRankChange> rankFirstVirtualIds(List<Long> ids, long domain);

    ServiceOutcome<BatchRankChange> rankLastVirtualIds(List<Long> ids, long domain);

    ServiceOutcome<List<Long>> sort(Collection<Long> ids, long domain);

    ServiceOutcome<Map<Long, String>> getLexoRankValues(Collection<Long> ids, long domain);

    @Deprecated
    ServiceOutcome<List<Long>> sort(Collection<Long> ids, long domain, ApplicationUser user);

    @Deprecated
    ServiceOutcome<Map<Long, String>> getLexoRankValues(Collection<Long> ids, long domain, ApplicationUser user);

    ServiceOutcome<Void> deleteIds(Iterable<Long> ids, ApplicationUser user);

    ServiceOutcome<Void> deleteIdsBetween(long fromId, long toId, ApplicationUser user);
}
