/*
 * Drives the host's epics for tests. Reads, partial updates, moving issues in and out of epics,
 * ranking and paged issue lists go to the agile epic resource, while creating an epic and setting
 * its status go to the core issue resource. Those two core calls first fetch the epic set-up,
 * because they need the epic issue type and custom field ids. Each long-id method turns the id
 * into text and hands it to its String twin. Results come back as the host's response, except
 * createEpic, which throws on refusal.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicRankRequestJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicUpdateJson;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/** The public epic resource, {base}/rest/agile/1.0/epic; epics are made through the host's core issue resource. */
public class EpicClient extends AbstractAgileClient<EpicClient>
{
    @Inject
    public EpicClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * The id or key is a single path segment; removeIssuesFromEpics and getIssuesWithoutEpics pass
     * "none" here to address issues that have no epic.
     */
    private WebResource epic(String epicIdOrKey)
    {
        return agileResource().path("epic").path(epicIdOrKey);
    }

    /** Makes an epic named and summarised `name` in the project; gives its id, or fails when the host refuses. */
    public Long createEpic(String projectKey, String name)
    {
        // The set-up is fetched on every call, so each creation costs one extra request to the
        // host.
        final EpicPropertiesModel epicProperties = epicProperties();
        final Map<String, Object> fields = new HashMap<>();
        fields.put("project", ImmutableMap.of("key", projectKey));
        fields.put("issuetype", ImmutableMap.of("id", String.valueOf(epicProperties.epicTypeId)));
        fields.put("summary", name);
        // The name field is keyed by its numeric id, so an id such as 10011 gives
        // "customfield_10011"; summary and epic name carry the same text.
        fields.put("customfield_" + epicProperties.epicNameField.id, name);
        final Response<JsonObject> created = toResponse(() -> post(createResource().path("issue"), ImmutableMap.of("fields", fields)), JsonObject.class);
        // Anything but 201 with a body counts as a refusal, and the whole response is appended to
        // the message.
        if (created.statusCode != 201 || created.body == null)
        {
            throw new IllegalStateException("The host refused the epic: " + created);
        }
        // The created issue's "id" is read as a number; a body without it fails here with a
        // NullPointerException.
        return created.body.get("id").getAsLong();
    }

    public Response<EpicJson> getEpic(long epicId)
    {
        return getEpic(String.valueOf(epicId));
    }

    public Response<EpicJson> getEpic(String epicIdOrKey)
    {
        return toResponse(() -> get(epic(epicIdOrKey)), EpicJson.class);
    }

    public Response<EpicJson> getEpicBySelf(String self)
    {
        return toResponse(() -> get(selfResource(self)), EpicJson.class);
    }

    /** POST epic/{idOrKey}: a partial update, fields not sent stay. */
    public Response<EpicJson> updateEpicPartially(long epicId, EpicUpdateJson update)
    {
        return updateEpicPartially(String.valueOf(epicId), update);
    }

    public Response<EpicJson> updateEpicPartially(String epicIdOrKey, EpicUpdateJson update)
    {
        return toResponse(() -> post(epic(epicIdOrKey), update), EpicJson.class);
    }

    public Response<EpicJson> markAsDone(long epicId)
    {
        return updateEpicPartially(epicId, EpicUpdateJson.builder().setDone(true).build());
    }

    /** Sets the epic status field to the given option id, or empties it for null: PUT {base}/rest/api/2/issue/{id}. */
    public Response<Void> setEpicStatus(long epicId, String statusOptionId)
    {
        final String field = "customfield_" + epicProperties().epicStatusField.id;
        // A null option id becomes the JSON literal null, which empties the field; otherwise Gson
        // writes {"id":"..."}.
        final String value = statusOptionId == null ? "null" : GSON.toJson(ImmutableMap.of("id", statusOptionId));
        // The field name goes through Gson, so it is quoted and escaped; for field 10012 and
        // option 3 the body reads {"fields":{"customfield_10012":{"id":"3"}}}.
        final String body = "{\"fields\":{" + GSON.toJson(field) + ":" + value + "}}";
        return toResponse(() -> put(createResource().path("issue").path(String.valueOf(epicId)), body));
    }

    /** POST epic/{idOrKey}/issue {"issues":[keys or ids]} -> 204. */
    public Response<Void> moveIssuesToEpic(long epicId, List<String> issues)
    {
        return moveIssuesToEpic(String.valueOf(epicId), issues);
    }

    public Response<Void> moveIssuesToEpic(String epicIdOrKey, List<String> issues)
    {
        return toResponse(() -> post(epic(epicIdOrKey).path("issue"), ImmutableMap.of("issues", issues)));
    }

    /** POST epic/none/issue {"issues":[...]} -> 204: the issues leave their epics. */
    public Response<Void> removeIssuesFromEpics(List<String> issues)
    {
        // "none" in the epic position takes the issues out of whatever epic holds them.
        return moveIssuesToEpic("none", issues);
    }

    /** PUT epic/{idOrKey}/rank -> 204. */
    public Response<Void> rankEpic(long epicId, EpicRankRequestJson request)
    {
        return rankEpic(String.valueOf(epicId), request);
    }

    public Response<Void> rankEpic(String epicIdOrKey, EpicRankRequestJson request)
    {
        return toResponse(() -> put(epic(epicIdOrKey).path("rank"), request));
    }

    public Response<SearchResultsBean> getIssues(long epicId, PageQueryParams params)
    {
        return getIssues(String.valueOf(epicId), params);
    }

    public Response<SearchResultsBean> getIssues(String epicIdOrKey, PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(epic(epicIdOrKey).path("issue"))), SearchResultsBean.class);
    }

    public Response<SearchResultsBean> getIssuesWithoutEpics(PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(epic("none").path("issue"))), SearchResultsBean.class);
    }

    private EpicPropertiesModel epicProperties()
    {
        // A new EpicPropertiesClient over the same environment reads the set-up; a missing body,
        // whatever the status, ends the calling operation with an exception.
        final Response<EpicPropertiesModel> answer = new EpicPropertiesClient(getEnvironmentData()).getProperties();
        if (answer.body == null)
        {
            throw new IllegalStateException("The host gave no epic set-up: " + answer);
        }
        return answer.body;
    }
}
