/*
 * Configures which fields a board's issue detail view shows, with all requests rooted by fields()
 * at "detailviewfield/{rapidViewId}". The two reads go through read(), which unwraps the body or
 * throws. Adding and removing return the raw Response. The available and configured lists share
 * one entry type but arrive under different JSON keys, "fields" and "currentFields", hence the two
 * response classes. Adding posts to ".../field", and removing deletes ".../field/{fieldConfigId}".
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/** The fields of a board's issue detail view: {base}/rest/greenhopper/1.0/detailviewfield/{rapidViewId}. */
public class DetailViewFieldConfigClient extends GreenHopperRestClient<DetailViewFieldConfigClient>
{
    @Inject
    public DetailViewFieldConfigClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource fields(Long rapidViewId)
    {
        return gh().path("detailviewfield").path(String.valueOf(rapidViewId));
    }

    public AvailableFieldsResponse getAvailableFields(Long rapidViewId)
    {
        return read(get(fields(rapidViewId).path("available"), AvailableFieldsResponse.class), rapidViewId);
    }

    public ConfiguredFieldsResponse getConfiguredFields(Long rapidViewId)
    {
        return read(get(fields(rapidViewId).path("configured"), ConfiguredFieldsResponse.class), rapidViewId);
    }

    /**
     * Shared check for both reads: exactly status 200 returns the body, and anything else, 201 or
     * 204 included, throws IllegalStateException naming the board. It is generic so that one
     * helper serves both response types.
     */
    private static <R> R read(Response<R> response, Long rapidViewId)
    {
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Could not read the detail view fields of board " + rapidViewId + ": " + response);
        }
        return response.body;
    }

    /** Adds the field to the detail view; a null field id is sent as is, for the host to refuse. */
    public Response<RapidViewEditModel.DetailViewFieldEntry> postAddField(Long rapidViewId, String fieldId)
    {
        final Map<String, Object> body = new HashMap<>();
        body.put("fieldId", fieldId);
        return post(fields(rapidViewId).path("field"), body, RapidViewEditModel.DetailViewFieldEntry.class);
    }

    public Response<Void> deleteField(Long rapidViewId, Long fieldConfigId)
    {
        // Removal addresses the configured entry by its numeric id, whereas postAddField sends the
        // string field id.
        return delete(fields(rapidViewId).path("field").path(String.valueOf(fieldConfigId)), Void.class);
    }

    public static class AvailableFieldsResponse
    {
        public List<RapidViewEditModel.DetailViewFieldEntry> fields = new ArrayList<>();
    }

    public static class ConfiguredFieldsResponse
    {
        public List<RapidViewEditModel.DetailViewFieldEntry> currentFields = new ArrayList<>();
    }
}
