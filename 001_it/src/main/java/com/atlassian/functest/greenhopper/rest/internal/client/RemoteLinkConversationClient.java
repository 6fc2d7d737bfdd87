/*
 * Posts an empty request for a new conversation token and reduces the JSON map answer to the token
 * string, keeping the original status and entity.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.Map;

import javax.inject.Inject;

/** Tokens that let a remote application create a link: {base}/rest/greenhopper/1.0/remotelink/conversation. */
public class RemoteLinkConversationClient extends GreenHopperRestClient<RemoteLinkConversationClient>
{
    @Inject
    public RemoteLinkConversationClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** A fresh creation token; the answer is {"token": "..."}. */
    public Response<String> getNewConversationToken()
    {
        final Response<Map<String, Object>> response = post(gh().path("remotelink").path("conversation"), null, Map.class);
        // The token is null when there is no body or no token key, so a failed call shows up as a
        // null body beside its status; a token that is not a string is turned into text by
        // String.valueOf.
        final String token = response.body == null || response.body.get("token") == null ? null : String.valueOf(response.body.get("token"));
        return new Response<>(response.statusCode, response.entity, token);
    }
}
