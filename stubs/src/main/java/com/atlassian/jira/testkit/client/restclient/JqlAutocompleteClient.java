/*
 * Replacement, written for this suite, of the test-kit client's JQL autocomplete REST client (outside code that no
 * registry serves). It sends real requests to the host's core REST API, {base}/rest/api/2, as the
 * logged-in user. Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;

public class JqlAutocompleteClient extends RestApiClient<JqlAutocompleteClient>
{
    public JqlAutocompleteClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Suggested values of the field for what the user has typed so far. */
    public AutocompleteResults getAutocomplete(String fieldName, String fieldValue)
    {
        return call(() -> createResource().path("jql").path("autocompletedata").path("suggestions")
                .queryParam("fieldName", fieldName).queryParam("fieldValue", fieldValue).get(ClientResponse.class),
                AutocompleteResults.class);
    }

    public static class AutocompleteResults
    {
        public List<JqlAutocompleteResult> results;
    }
}
