package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.ProjectList;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Projects as the boards plug-in lists them: {base}/rest/greenhopper/1.0/project. */
public class ProjectClient extends GreenHopperRestClient<ProjectClient>
{
    @Inject
    public ProjectClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** The projects the user can browse; archived ones are left out. */
    public Response<ProjectList> getAllBrowseableProjects()
    {
        // The path segment is spelt "browsable", which differs from the method name's spelling.
        return get(gh().path("project").path("browsable"), ProjectList.class);
    }
}
