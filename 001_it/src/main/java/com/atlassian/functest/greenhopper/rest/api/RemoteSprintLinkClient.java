/*
 * Creates remote links on sprints and finds the sprints linked to a remote page, both through the
 * boards plug-in's api/sprints resource. Creation returns only a status, while the lookup decodes
 * a RemoteLinkedSprintsModel.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.internal.model.RemoteLinkCreateModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.RemoteLinkedSprintsModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/**
 * The remote links of sprints, for other plug-ins: PUT {base}/rest/greenhopper/1.0/api/sprints/{id}/remotelinks
 * (the link, checked against its conversation token) -> 201; GET api/sprints/remotelinks?globalId= -> the linked sprints.
 */
public class RemoteSprintLinkClient extends AbstractAgileClient<RemoteSprintLinkClient>
{
    @Inject
    public RemoteSprintLinkClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> putCreateRemoteSprintLinkChecked(long sprintId, RemoteLinkCreateModel link)
    {
        // The sprint id is one path segment and the link model goes as the PUT body, so sprint 7
        // gives api/sprints/7/remotelinks.
        return toResponse(() -> put(greenhopperResource().path("api").path("sprints").path(String.valueOf(sprintId)).path("remotelinks"), link));
    }

    public Response<RemoteLinkedSprintsModel> getSprintsForPage(String globalId)
    {
        // globalId travels as a query parameter, which Jersey encodes for the URL.
        return toResponse(() -> get(greenhopperResource().path("api").path("sprints").path("remotelinks").queryParam("globalId", globalId)),
                RemoteLinkedSprintsModel.class);
    }
}
