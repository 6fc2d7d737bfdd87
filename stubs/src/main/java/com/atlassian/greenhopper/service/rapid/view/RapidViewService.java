/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.web.rapid.view.RapidViewPreset;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RapidViewService
{
    ServiceOutcome<RapidView> create(ApplicationUser user, String name, Long savedFilterId, RapidViewPreset preset);

    ServiceOutcome<RapidView> copy(ApplicationUser user, RapidView rapidView);

    ServiceOutcome<Void> delete(ApplicationUser user, RapidView rapidView);

    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);
}
