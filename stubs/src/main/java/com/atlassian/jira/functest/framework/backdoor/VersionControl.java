/*
 * Replacement, written for this suite, of the func-test framework's version control, through the host's core REST API (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.sun.jersey.api.client.ClientResponse;

import javax.ws.rs.core.MediaType;

public class VersionControl extends BackdoorControl<VersionControl>
{
    public VersionControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Version createVersion(String name, String description, String projectKey)
    {
        final Version version = new Version().name(name).description(description).project(projectKey);
        return call(() -> coreResource().path("version").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json(version)),
                Version.class);
    }

    public void deleteVersion(Long versionId)
    {
        call(() -> coreResource().path("version").path(String.valueOf(versionId)).delete(ClientResponse.class));
    }
}
