/*
 * Reads the story and epic issue types the boards plug-in manages, decoded into ManagedIssueTypes,
 * whose getters give each type's id and name. The caller checks status and body on the returned
 * response.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** GET {base}/rest/greenhopper/1.0/api/managed/issuetypes -> the managed values (admin, websudo). */
public class ManagedIssueTypesClient extends AbstractAgileClient<ManagedIssueTypesClient>
{
    @Inject
    public ManagedIssueTypesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ManagedIssueTypes> getManagedIssueTypes()
    {
        return toResponse(() -> get(greenhopperResource().path("api").path("managed").path("issuetypes")), ManagedIssueTypes.class);
    }
}
