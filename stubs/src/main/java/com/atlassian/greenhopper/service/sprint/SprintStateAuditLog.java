/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.model.rapid.AuditEntry;

import java.util.SortedSet;

/** A sprint's state changes, oldest first. */
public interface SprintStateAuditLog
{
    SortedSet<AuditEntry> getStateAuditEntries();

    String getLastChangingUserKey();
}
