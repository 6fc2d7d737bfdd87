/*
 * Posts a version model to create a version and reads the answer back as the same model type.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Creating versions from the plan mode: {base}/rest/greenhopper/1.0/versions. */
public class VersionsClient extends GreenHopperRestClient<VersionsClient>
{
    @Inject
    public VersionsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<VersionModel> postVersion(VersionModel model)
    {
        return post(gh().path("versions"), model, VersionModel.class);
    }
}
