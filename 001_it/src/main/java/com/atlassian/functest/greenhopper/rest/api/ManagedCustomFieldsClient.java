/*
 * Reads which custom fields the boards plug-in manages, such as story points, epic link, sprint
 * and rank, decoded as one ManagedCustomFields value inside the host's response, whose status and
 * body the caller checks.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** GET {base}/rest/greenhopper/1.0/api/managed/customfields -> the managed values (admin, websudo). */
public class ManagedCustomFieldsClient extends AbstractAgileClient<ManagedCustomFieldsClient>
{
    @Inject
    public ManagedCustomFieldsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ManagedCustomFields> getManagedCustomFields()
    {
        return toResponse(() -> get(greenhopperResource().path("api").path("managed").path("customfields")), ManagedCustomFields.class);
    }
}
