package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Set-up call removing the licence of the host's software application, so another can be set. */
public class JiraSoftwareLicenseControl extends GreenHopperRestClient<JiraSoftwareLicenseControl>
{
    @Inject
    public JiraSoftwareLicenseControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    // DELETE {base}/rest/backdoor/1.0/license/software -> 2xx once the software licence is gone
    public void delete()
    {
        // The path is the backdoor resource under base(), not gh().
        final Response<Void> response = delete(base().path("rest").path("backdoor").path("1.0").path("license").path("software"), Void.class);
        // Any status outside 200 to 299 throws, so set-up stops here rather than running on with
        // the licence still in place.
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("Could not remove the software licence: " + response);
        }
    }
}
