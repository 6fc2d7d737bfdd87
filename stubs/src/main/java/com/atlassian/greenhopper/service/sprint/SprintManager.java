/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface SprintManager
{
    ServiceOutcome<Sprint> createSprint(Sprint sprint);

    /** Creates a sprint from its stored attributes (RAPID_VIEW_ID, STARTED, CLOSED, NAME, START_DATE, ...). */
    ServiceOutcome<Sprint> createSprint(Map<String, Object> fields);

    ServiceOutcome<Sprint> getSprint(Long sprintId);

    ServiceOutcome<Sprint> updateSprint(Sprint sprint);

    ServiceOutcome<Void> deleteSprint(Sprint sprint);

    ServiceOutcome<Void> swapSprints(Sprint sprint, Sprint otherSprint);

    Collection<Sprint> getSprintsForView(Long rapidViewId, Set<Sprint.State> states);

    ServiceOutcome<Void> logStateChange(Sprint sprint, ApplicationUser user);

    ServiceOutcome<SprintStateAuditLog> getSprintStateAuditLog(Sprint sprint);

    void flushCache();
}
