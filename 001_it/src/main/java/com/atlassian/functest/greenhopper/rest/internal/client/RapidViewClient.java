/*
 * Reads, creates, copies and deletes boards, and builds a test board in one call by first saving a
 * JQL filter as the chosen owner and then creating a board on it. The create helpers funnel into
 * createBoardWithFilter, which posts the filter, and then into createBoardWithFilterId, which
 * posts an advanced create request. Both steps run on a fresh client on which loginAs is called,
 * not on this instance. check turns a response into its body or an IllegalStateException, and
 * RapidChartClient uses it as well.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.board.AllRapidViewsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.board.DeleteViewResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewCreateModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.Map;

import javax.inject.Inject;

/** Boards: {base}/rest/greenhopper/1.0/rapidview; the saved filters they need go through {base}/rest/api/2/filter. */
public class RapidViewClient extends GreenHopperRestClient<RapidViewClient>
{
    @Inject
    public RapidViewClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource rapidView()
    {
        return gh().path("rapidview");
    }

    public Response<AllRapidViewsModel> getAllViews()
    {
        return get(rapidView(), AllRapidViewsModel.class);
    }

    public Response<RapidView> getView(Long rapidViewId)
    {
        return get(rapidView().path(String.valueOf(rapidViewId)), RapidView.class);
    }

    public Response<RapidViewCreateModel> getCreateModel()
    {
        return get(rapidView().path("create").path("model"), RapidViewCreateModel.class);
    }

    public Response<CreateResponse> postCreateViewAdvanced(CreateAdvancedRequest request)
    {
        return post(rapidView().path("create").path("advanced"), request, CreateResponse.class);
    }

    public Response<CreateResponse> postCreateViewPresets(CreatePresetsRequest request)
    {
        return post(rapidView().path("create").path("presets"), request, CreateResponse.class);
    }

    public Response<RapidView> putCopyView(Long rapidViewId)
    {
        // The copy has no request body, so null is passed as the entity.
        return put(rapidView().path(String.valueOf(rapidViewId)).path("copy"), null, RapidView.class);
    }

    public Response<DeleteViewResponse> deleteView(Long rapidViewId)
    {
        return delete(rapidView().path(String.valueOf(rapidViewId)), DeleteViewResponse.class);
    }

    /** A scrum board over the project, on a filter that only admin can see. */
    public Long createBoardOnlyForAdmin(String projectKey)
    {
        return createBoardOnlyForUser(projectKey, getEnvironmentData().getAdminUsername());
    }

    /** A scrum board over the project, on a filter that only the user owns and sees. */
    public Long createBoardOnlyForUser(String projectKey, String username)
    {
        // For project ABC and user alice this names the board Board of alice on ABC and sets the
        // JQL to project = ABC ORDER BY Rank ASC; the key goes into the JQL unquoted.
        return createBoardWithFilter("Board of " + username + " on " + projectKey, "scrum", "project = " + projectKey + " ORDER BY Rank ASC", username);
    }

    public Long createScrumBoardWithFilter(String jql, String owner)
    {
        // The System.nanoTime suffix keeps the names of repeated calls apart, and the filter name
        // is derived from this board name.
        return createBoardWithFilter("Scrum board " + System.nanoTime(), "scrum", jql, owner);
    }

    public Long createKanbanBoardWithFilter(String jql, String owner)
    {
        return createBoardWithFilter("Kanban board " + System.nanoTime(), "kanban", jql, owner);
    }

    /** A board on an existing saved filter, created as the owner. */
    public Long createBoardWithFilterId(String name, String methodology, String filterId, String owner)
    {
        // Long.valueOf throws NumberFormatException, before any request is sent, when filterId is
        // not a decimal number.
        final Response<CreateResponse> response = new RapidViewClient(getEnvironmentData()).loginAs(owner)
                .postCreateViewAdvanced(new CreateAdvancedRequest().name(name).filterId(Long.valueOf(filterId)).methodology(methodology));
        // Only the new board's id is kept from the create response; a failed create throws through
        // check instead.
        return check(response, "create board " + name).id;
    }

    private Long createBoardWithFilter(String name, String methodology, String jql, String owner)
    {
        // The filter must exist before the board, because the board create takes the filter's id;
        // ImmutableMap.of rejects null values, so a null name or jql throws NullPointerException
        // before the filter post.
        final RapidViewClient asOwner = new RapidViewClient(getEnvironmentData()).loginAs(owner);
        // POST {base}/rest/api/2/filter: a filter with no share permissions is seen by its owner only
        final Response<Map<String, Object>> filter = asOwner.post(asOwner.createResource().path("filter"),
                ImmutableMap.of("name", name + " filter", "jql", jql, "favourite", false), Map.class);
        // A failed filter post stops here through check, so no board is created; the id from the
        // map body is turned into the string that createBoardWithFilterId expects.
        final String filterId = String.valueOf(idOf(check(filter, "create filter " + jql).get("id")));
        return createBoardWithFilterId(name, methodology, filterId, owner);
    }

    static <R> R check(Response<R> response, String what)
    {
        // Both bounds apply, and so does the body test: a 204 with no body fails too, while a 200
        // with a body returns that body.
        if (response.statusCode < 200 || response.statusCode >= 300 || response.body == null)
        {
            throw new IllegalStateException("Could not " + what + ": " + response);
        }
        return response.body;
    }
}
