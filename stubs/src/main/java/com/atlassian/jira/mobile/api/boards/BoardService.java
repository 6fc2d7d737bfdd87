/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.mobile.api.boards;

import com.atlassian.jira.mobile.api.boards.model.Board;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface BoardService
{
    /** The boards the user visited last, most recent first, at most limit. */
    List<Board> getRecentBoards(ApplicationUser user, int limit);
}
