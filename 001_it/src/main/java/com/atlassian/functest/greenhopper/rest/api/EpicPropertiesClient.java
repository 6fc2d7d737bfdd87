/*
 * Reads the host's epic set-up, meaning the epic issue type id and the ids of the name, status and
 * done values, from the boards plug-in's resource. EpicClient uses it before creating epics or
 * setting their status.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** GET {base}/rest/greenhopper/1.0/api/epicproperties -> the epic set-up, for anyone. */
public class EpicPropertiesClient extends AbstractAgileClient<EpicPropertiesClient>
{
    @Inject
    public EpicPropertiesClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<EpicPropertiesModel> getProperties()
    {
        return toResponse(() -> get(greenhopperResource().path("api").path("epicproperties")), EpicPropertiesModel.class);
    }
}
