/*
 * Reads an issue's attachment list from the boards plug-in, as the issue detail view shows it.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.Attachments;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** An issue's attachments as the detail view lists them: {base}/rest/greenhopper/1.0/xboard/issue/attachments. */
public class AttachmentsClient extends GreenHopperRestClient<AttachmentsClient>
{
    @Inject
    public AttachmentsClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Attachments> getAttachments(String issueIdOrKey)
    {
        // The issue goes in the issueIdOrKey query parameter, so either an id or a key works; the
        // answer maps to Attachments.
        return get(gh().path("xboard").path("issue").path("attachments").queryParam("issueIdOrKey", issueIdOrKey), Attachments.class);
    }
}
