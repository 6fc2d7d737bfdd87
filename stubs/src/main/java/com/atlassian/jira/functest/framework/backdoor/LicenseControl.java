/*
 * Replacement, written for this suite, of the func-test framework's licence control (outside code
 * that no registry serves): POST {base}/rest/backdoor/1.0/license {"license":"<key>"} hands the key
 * to the host, whose licence check decides; 2xx when it accepts the key, 4xx with errors when it
 * refuses it. No key is made here.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

public class LicenseControl extends BackdoorControl<LicenseControl>
{
    public LicenseControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public void set(String license)
    {
        if (license == null || license.isEmpty())
        {
            throw new IllegalArgumentException("No licence key given");
        }
        call(() -> createResource().path("license").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, json(Collections.singletonMap("license", license))));
    }
}
