/*
 * Edits which fields appear on a board's cards in a given mode, with every request built by
 * fields(), which appends the board id and mode under "card/field". getAvailableFields checks the
 * status itself and throws on anything but 200. The add, delete and move calls return the raw
 * Response for the caller to check. Deleting and moving address a field by a numeric configuration
 * id rather than by the string field id that postAddField sends.
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/** The fields on a board's cards, per mode: {base}/rest/greenhopper/1.0/card/field/{rapidViewId}/{mode}. */
public class CardLayoutConfigClient extends GreenHopperRestClient<CardLayoutConfigClient>
{
    @Inject
    public CardLayoutConfigClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Takes only the tested product's environment data and delegates to the injected constructor.
     */
    public CardLayoutConfigClient(JiraTestedProduct jira)
    {
        this(jira.environmentData());
    }

    private WebResource fields(Long rapidViewId, String mode)
    {
        // The mode is appended verbatim as the last segment, so board 5 and mode "work" give
        // .../card/field/5/work. A null board id becomes the segment "null".
        return gh().path("card").path("field").path(String.valueOf(rapidViewId)).path(mode);
    }

    public AvailableFieldsResponse getAvailableFields(Long rapidViewId, String mode)
    {
        final Response<AvailableFieldsResponse> response = get(fields(rapidViewId, mode).path("available"), AvailableFieldsResponse.class);
        // Only 200 counts as success. Any other status, another 2xx included, throws with the
        // response text, so the test fails at the read instead of getting a null body.
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Could not read the available card fields of board " + rapidViewId + ": " + response);
        }
        return response.body;
    }

    /** Adds the field to the cards; a null field id is sent as is, for the host to refuse. */
    public Response<RapidViewEditModel.CardLayoutFieldEntry> postAddField(Long rapidViewId, String mode, String fieldId)
    {
        final Map<String, Object> body = new HashMap<>();
        body.put("fieldId", fieldId);
        return post(fields(rapidViewId, mode), body, RapidViewEditModel.CardLayoutFieldEntry.class);
    }

    public Response<Void> deleteField(Long rapidViewId, String mode, Long fieldConfigId)
    {
        return delete(fields(rapidViewId, mode).path(String.valueOf(fieldConfigId)), Void.class);
    }

    public Response<Void> postMoveFieldFirst(Long rapidViewId, String mode, Long fieldConfigId)
    {
        // The move body carries position "First" instead of an anchor. postMoveFieldAfter uses the
        // same move path with an "after" key instead.
        return post(fields(rapidViewId, mode).path(String.valueOf(fieldConfigId)).path("move"), ImmutableMap.of("position", "First"), Void.class);
    }

    public Response<Void> postMoveFieldAfter(Long rapidViewId, String mode, Long fieldConfigId, Long afterFieldConfigId)
    {
        // ImmutableMap.of rejects null values, so a null afterFieldConfigId throws
        // NullPointerException before any request is sent. To move a field to the front, use
        // postMoveFieldFirst.
        return post(fields(rapidViewId, mode).path(String.valueOf(fieldConfigId)).path("move"), ImmutableMap.of("after", afterFieldConfigId), Void.class);
    }

    public static class AvailableFieldsResponse
    {
        public List<RapidViewEditModel.CardLayoutFieldEntry> fields = new ArrayList<>();
    }
}
