/*
 * Replacement, written for this suite, of the func-test framework's flags control: the host's pop-up flags of the logged-in user (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

/**
 * DELETE flags clears the logged-in user's dismissed and pending flags.
 */
public class FlagsControl extends BackdoorControl<FlagsControl>
{
    public FlagsControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void clearFlags()
    {
        call(() -> createResource().path("flags").delete(ClientResponse.class));
    }
}
