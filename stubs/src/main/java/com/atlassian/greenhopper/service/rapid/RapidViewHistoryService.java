/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rapid;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.user.ApplicationUser;

/** The boards a user visited, most recent first. */
public interface RapidViewHistoryService
{
    void storeRapidView(ApplicationUser user, RapidView rapidView);
}
