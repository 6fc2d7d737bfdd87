/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.manager.rapidview;

import com.atlassian.greenhopper.model.rapid.BoardAdmin;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;

import java.util.List;

public interface BoardAdminManager
{
    /** Stores the board's admins; users and groups that don't exist are left out of the result. */
    ServiceOutcome<List<BoardAdmin>> updateBoardAdmin(RapidView rapidView, List<BoardAdmin> boardAdmins);
}
