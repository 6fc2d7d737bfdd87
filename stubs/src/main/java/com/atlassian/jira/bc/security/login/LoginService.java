/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.bc.security.login;

import com.atlassian.jira.user.ApplicationUser;

public interface LoginService
{
    /** True when the password is the user's. */
    boolean authenticate(ApplicationUser user, String password);
}
