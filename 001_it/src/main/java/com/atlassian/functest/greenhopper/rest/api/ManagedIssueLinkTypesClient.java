/*
 * Reads the issue link type the boards plug-in manages for epics from its managed resource,
 * decoded into ManagedIssueLinkTypes. The status and body come back together in the host's
 * response for the caller to check.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** GET {base}/rest/greenhopper/1.0/api/managed/issuelinktypes -> the managed values (admin, websudo). */
public class ManagedIssueLinkTypesClient extends AbstractAgileClient<ManagedIssueLinkTypesClient>
{
    @Inject
    public ManagedIssueLinkTypesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ManagedIssueLinkTypes> getManagedIssueLinkTypes()
    {
        return toResponse(() -> get(greenhopperResource().path("api").path("managed").path("issuelinktypes")), ManagedIssueLinkTypes.class);
    }
}
