/*
 * Replacement, written for this suite, of the test-kit client's base of the backdoor controls
 * (outside code that no registry serves): every call goes to {base}/rest/backdoor/1.0/ as the
 * logged-in user (the admin by default); a failed call throws with the host's errors.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.WebResource;

public abstract class BackdoorControl<T extends BackdoorControl<T>> extends RestApiClient<T>
{
    protected BackdoorControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The host's set-up resources, {base}/rest/backdoor/1.0. */
    @Override
    protected WebResource createResource()
    {
        return base().path("rest").path("backdoor").path("1.0");
    }

    /** The host's core REST API, {base}/rest/api/2, for the controls that use it. */
    protected WebResource coreResource()
    {
        return super.createResource();
    }

    protected static String json(Object body)
    {
        return GSON.toJson(body);
    }
}
