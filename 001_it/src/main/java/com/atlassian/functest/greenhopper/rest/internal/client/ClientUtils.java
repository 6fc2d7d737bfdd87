/*
 * Test set-up helper for issues, boards and sprints. Issue steps build a fields map and send it to
 * the core issue resource with POST, PUT or DELETE. Board and sprint steps create a fresh
 * RapidViewClient, SprintClient, SprintRankClient or StartSprintClient over the same environment
 * data for each call. Steps that return a value pass the answer through RapidViewClient.check with
 * a description of the step. The others go through checkStatus, which throws for any status
 * outside 2xx. createScrumRapidView is the one step that hands back the raw response unchecked.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintRankRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.StartSprintRequest;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import static com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient.check;

/**
 * Set-up steps the tests share: issues through the host's core API ({base}/rest/api/2/issue),
 * boards and sprints through the boards plug-in's internal resources. Each step fails at once when
 * the host refuses it.
 */
public class ClientUtils extends GreenHopperRestClient<ClientUtils>
{
    /**
     * Schema type that a field must have, together with the name "Rank", for getManagedRankFieldId
     * to pick it.
     */
    private static final String RANK_FIELD_TYPE = "com.pyxis.greenhopper.jira:gh-lexo-rank";

    @Inject
    public ClientUtils(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    // --- issues

    public IssueCreateResponse createIssue(String issueTypeName, String projectKey, String summary)
    {
        // Sends only project, issue type and summary; every other field takes the host's default.
        return createIssue(fields(projectKey, issueTypeName, summary));
    }

    public IssueCreateResponse createEpic(String projectKey, String summary, Long epicLabelCustomFieldId, String epicLabel)
    {
        final Map<String, Object> fields = fields(projectKey, "Epic", summary);
        // The label goes under customfield_<id>, e.g. id 10004 gives "customfield_10004".
        fields.put(fieldId(epicLabelCustomFieldId), epicLabel);
        return createIssue(fields);
    }

    public IssueCreateResponse createStoryWithPoints(String projectKey, String summary, String storyPoints, String storyPointsFieldId)
    {
        final Map<String, Object> fields = fields(projectKey, "Story", summary);
        // Story points go out as a JSON number: "5" becomes 5.0, and text that is not a number
        // throws NumberFormatException before any request is sent.
        fields.put(storyPointsFieldId, Double.valueOf(storyPoints));
        return createIssue(fields);
    }

    /** A sub-task of the parent, in the parent's project. */
    public IssueCreateResponse createSubTask(String parentKey, String summary)
    {
        return createSubTask("Sub-task", parentKey, summary);
    }

    /** A sub-task of the named sub-task type, such as a translated "Sub-task". */
    public IssueCreateResponse createSubTask(String subTaskTypeName, String parentKey, String summary)
    {
        // The project key is everything before the last hyphen of the parent key, e.g. "ABC-12"
        // gives "ABC"; a key without a hyphen makes lastIndexOf return -1 and substring throw.
        final Map<String, Object> fields = fields(parentKey.substring(0, parentKey.lastIndexOf('-')), subTaskTypeName, summary);
        // The parent is named by its key inside a nested object, as the core API expects.
        fields.put("parent", ImmutableMap.of("key", parentKey));
        return createIssue(fields);
    }

    private IssueCreateResponse createIssue(Map<String, Object> fields)
    {
        // The body is {"fields": {...}}, and the fields map is put into the step description so
        // that a failure shows what was sent.
        return check(post(createResource().path("issue"), ImmutableMap.of("fields", fields), IssueCreateResponse.class),
                "create issue " + fields);
    }

    private static Map<String, Object> fields(String projectKey, String issueTypeName, String summary)
    {
        // A mutable HashMap, because the callers add their own fields after this.
        final Map<String, Object> fields = new HashMap<>();
        fields.put("project", ImmutableMap.of("key", projectKey));
        fields.put("issuetype", ImmutableMap.of("name", issueTypeName));
        fields.put("summary", summary);
        return fields;
    }

    public void deleteIssue(String issueKey)
    {
        // deleteSubtasks=true asks the host to remove the issue's sub-tasks too; any 2xx status
        // passes.
        checkStatus(delete(createResource().path("issue").path(issueKey).queryParam("deleteSubtasks", "true"), Void.class),
                "delete issue " + issueKey);
    }

    public void transitionIssue(String issueKey, String transitionId)
    {
        // Body {"transition":{"id":...}}; the transition id must be one the issue's workflow
        // offers from its current status.
        checkStatus(post(createResource().path("issue").path(issueKey).path("transitions"),
                ImmutableMap.of("transition", ImmutableMap.of("id", transitionId)), Void.class),
                "transition " + issueKey + " with " + transitionId);
    }

    public void changeIssueType(String issueKey, String issueTypeName)
    {
        // Goes through the same field update as any other field, with the type named rather than
        // given by id.
        updateFields(issueKey, ImmutableMap.of("issuetype", ImmutableMap.of("name", issueTypeName)));
    }

    public void addIssueToEpic(String issueKey, Long epicLinkCustomFieldId, String epicKey)
    {
        updateFields(issueKey, ImmutableMap.of(fieldId(epicLinkCustomFieldId), epicKey));
    }

    public void setCustomFieldValue(String issueKey, Long customFieldId, Object value)
    {
        updateFields(issueKey, ImmutableMap.of(fieldId(customFieldId), value));
    }

    /** Sets a number field, such as story points, from its text. */
    public void setStatisticValue(String issueKey, String fieldId, String value)
    {
        updateFields(issueKey, ImmutableMap.of(fieldId, Double.valueOf(value)));
    }

    private void updateFields(String issueKey, Map<String, Object> fields)
    {
        // PUT with only the given fields, so fields not named keep their values.
        checkStatus(put(createResource().path("issue").path(issueKey), ImmutableMap.of("fields", fields), Void.class),
                "update " + issueKey + " with " + fields);
    }

    /** The field's value as text: a plain value as it is, anything else as its JSON. */
    public String getCustomFieldValue(String issueKey, String fieldId)
    {
        // Accepts either "10002" or "customfield_10002"; only that one field is asked for.
        final String id = fieldId.startsWith("customfield_") ? fieldId : "customfield_" + fieldId;
        final Object value = getIssue(issueKey, id).fields.get(id);
        // A String comes back as it is; other values (numbers, maps, lists) are written back as
        // JSON text, so a Double 8.0 gives "8.0"; a missing field gives null.
        return value == null ? null : value instanceof String ? (String) value : GSON.toJson(value);
    }

    public String getCustomFieldValue(String issueKey, Long customFieldId)
    {
        return getCustomFieldValue(issueKey, fieldId(customFieldId));
    }

    public String getIssueKey(Long issueId)
    {
        // Asks only for summary to keep the answer small; the key comes from the top level, not
        // from the fields.
        return getIssue(String.valueOf(issueId), "summary").key;
    }

    private IssueBean getIssue(String issueIdOrKey, String fields)
    {
        return check(get(createResource().path("issue").path(issueIdOrKey).queryParam("fields", fields), IssueBean.class),
                "read issue " + issueIdOrKey);
    }

    /** The id of the rank field the boards plug-in manages: the rank-type custom field named "Rank". */
    public Long getManagedRankFieldId()
    {
        // The TypeToken keeps the element type, so each entry becomes a FieldBean.
        final Response<List<FieldBean>> response = get(createResource().path("field"), new TypeToken<List<FieldBean>>() {}.getType());
        for (FieldBean field : check(response, "list fields"))
        {
            // Both the name and the type must match; fields without a schema are skipped, as is a
            // rank-typed field with another name.
            if ("Rank".equals(field.name) && field.schema != null && RANK_FIELD_TYPE.equals(field.schema.custom))
            {
                // Strips the prefix, e.g. "customfield_10019" gives 10019.
                return Long.valueOf(field.id.substring("customfield_".length()));
            }
        }
        // Reached only when no field matched.
        throw new IllegalStateException("No managed rank field on the host");
    }

    private static String fieldId(Long customFieldId)
    {
        return "customfield_" + customFieldId;
    }

    // --- boards

    public Long createScrumBoard(String name, Long... projectIds)
    {
        return createBoard(name, "scrum", projectIds);
    }

    public Long createKanbanBoard(String name, Long... projectIds)
    {
        return createBoard(name, "kanban", projectIds);
    }

    private Long createBoard(String name, String preset, Long[] projectIds)
    {
        // Only the new board's id is kept from the checked answer.
        return check(rapidViews().postCreateViewPresets(new CreatePresetsRequest().name(name).projectIds(projectIds).preset(preset)),
                "create " + preset + " board " + name).id;
    }

    /** A scrum board over the project, named after it. */
    public Response<CreateResponse> createScrumRapidView(Long projectId)
    {
        // Returns the raw response without check, so a caller can inspect a refused creation
        // itself.
        return rapidViews().postCreateViewPresets(new CreatePresetsRequest().name("Scrum board of project " + projectId)
                .projectIds(new Long[] { projectId }).preset("scrum"));
    }

    // --- sprints

    /** A sprint named by the host. */
    public SprintModel createSprint(Long rapidViewId)
    {
        // No name is sent; the host picks one.
        return check(sprints().createSprint(rapidViewId), "create a sprint on board " + rapidViewId);
    }

    public SprintModel createSprint(String name, Long rapidViewId)
    {
        return check(sprints().createSprint(rapidViewId, name), "create sprint " + name);
    }

    public SprintModel createSprint(Long rapidViewId, CreateSprintRequest request)
    {
        return check(sprints().createSprint(rapidViewId, request), "create sprint " + request.name);
    }

    public SprintModel createSprintAndAddIssues(String name, Long rapidViewId, String... issueKeys)
    {
        final SprintModel sprint = createSprint(name, rapidViewId);
        addIssuesToSprint(sprint.id, issueKeys);
        return sprint;
    }

    public void addIssuesToSprint(Long sprintId, String... issueKeys)
    {
        final SprintRankRequest request = new SprintRankRequest();
        request.sprintId = sprintId;
        // Ids and keys go into the same list; the issues are added in the order given.
        request.idOrKeys.addAll(Arrays.asList(issueKeys));
        // A new SprintRankClient is made over the same environment data; any 2xx status passes.
        checkStatus(new SprintRankClient(getEnvironmentData()).updateSprintAndRank(request), "add " + request.idOrKeys + " to sprint " + sprintId);
    }

    /** Starts the sprint with the name and dates the start dialog offers. */
    public SprintModel startSprint(Long rapidViewId, Long sprintId)
    {
        return startSprint(rapidViewId, sprintId, null, null);
    }

    /**
     * Reads the start dialog's model first, so the request carries its defaults; only non-null
     * dates override them.
     */
    private SprintModel startSprint(Long rapidViewId, Long sprintId, String startDate, String endDate)
    {
        final StartSprintClient startSprintClient = new StartSprintClient(getEnvironmentData());
        final StartSprintModel model = check(startSprintClient.getStartSprintModel(rapidViewId, sprintId), "read start model of sprint " + sprintId);
        final StartSprintRequest request = StartSprintRequest.create(model);
        // Sprint and board ids are set explicitly after the request is built from the model.
        request.sprintId = sprintId;
        request.rapidViewId = rapidViewId;
        if (startDate != null)
        {
            request.startDate = startDate;
        }
        if (endDate != null)
        {
            request.endDate = endDate;
        }
        return check(startSprintClient.startSprint(request), "start sprint " + sprintId);
    }

    public SprintModel createAndStartSprint(String name, Long rapidViewId, String... issueKeys)
    {
        return createAndStartSprint(name, null, null, rapidViewId, issueKeys);
    }

    /** Dates are the host's display strings; null keeps the start dialog's default. */
    public SprintModel createAndStartSprint(String name, String startDate, String endDate, Long rapidViewId, String... issueKeys)
    {
        final SprintModel sprint = createSprint(name, rapidViewId);
        // With no keys, the rank call is skipped and the sprint starts empty.
        if (issueKeys.length > 0)
        {
            addIssuesToSprint(sprint.id, issueKeys);
        }
        return startSprint(rapidViewId, sprint.id, startDate, endDate);
    }

    private RapidViewClient rapidViews()
    {
        // A fresh client per call, sharing this client's environment data.
        return new RapidViewClient(getEnvironmentData());
    }

    private SprintClient sprints()
    {
        return new SprintClient(getEnvironmentData());
    }

    private static void checkStatus(Response<?> response, String what)
    {
        // Any 2xx status passes, e.g. 204; 400 or 500 throws with the step and the response in the
        // message.
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("Could not " + what + ": " + response);
        }
    }

    /**
     * Only the members the helpers read; Gson leaves out the rest of the answer, and fields holds
     * just the requested ones.
     */
    private static class IssueBean
    {
        String key;
        Map<String, Object> fields = new HashMap<>();
    }

    /**
     * Minimal shape of one entry of the field list; schema.custom holds the custom field's type
     * when there is one.
     */
    private static class FieldBean
    {
        String id;
        String name;
        Schema schema;
    }

    private static class Schema
    {
        String custom;
    }
}
