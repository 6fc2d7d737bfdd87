/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection
{
    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
