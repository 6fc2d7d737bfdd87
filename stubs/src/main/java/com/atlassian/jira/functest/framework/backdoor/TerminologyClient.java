/*
 * Replacement, written for this suite, of the func-test framework's terminology client: renames the boards' terms through the host's core REST API (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.rest.v2.i18n.terminology.TerminologyRequestBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * POST /rest/api/2/terminology/entries {"newValues":[{"originalName":"Sprint","newName":"Potato","newNamePlural":"Potatoes"}]}.
 */
public class TerminologyClient extends RestApiClient<TerminologyClient>
{
    public TerminologyClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> setTerminologyEntry(TerminologyRequestBean entry)
    {
        return toResponse(() -> createResource().path("terminology").path("entries").type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, GSON.toJson(Collections.singletonMap("newValues", Collections.singletonList(entry)))));
    }
}
