/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.manager.workingdays;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.rapid.WorkingDaysConfig;
import com.atlassian.greenhopper.service.ServiceOutcome;

public interface WorkingDaysManager
{
    ServiceOutcome<WorkingDaysConfig> get(RapidView rapidView);

    ServiceOutcome<WorkingDaysConfig> update(RapidView rapidView, WorkingDaysConfig config);
}
