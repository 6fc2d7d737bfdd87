/*
 * Replacement, written for this suite, of the func-test framework's licence control. It hands the key to the host, whose licence check decides; no key is\n * made or faked here (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

// POST license {"license":"<key>"} -> 2xx when the host accepts the key, 4xx with errors when its licence check refuses it.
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
