/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection
{
    void addErrorMessage(String message);

    void addError(String field, String message);

    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
