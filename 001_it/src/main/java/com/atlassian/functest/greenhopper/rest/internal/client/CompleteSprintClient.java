/*
 * Wraps the sprint completion resource for tests. One GET reads the model that the completion
 * dialog is built from. Two POSTs complete the sprint, and they differ only in whether the
 * destination for incomplete issues is sent. Each call builds its path from gh() and passes it to
 * the inherited JSON helpers, which return the host's Response with the parsed body.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CompleteSprintViewModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;

/** Completing a sprint: {base}/rest/greenhopper/1.0/sprint/{sprintId}/complete. */
public class CompleteSprintClient extends GreenHopperRestClient<CompleteSprintClient>
{
    @Inject
    public CompleteSprintClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<CompleteSprintViewModel> getCompleteSprintViewModel(Long sprintId, Long rapidViewId)
    {
        // The board id goes in the query string here, while the POSTs below carry it in the JSON
        // body.
        return get(gh().path("sprint").path(String.valueOf(sprintId)).path("complete").path("model")
                .queryParam("rapidViewId", String.valueOf(rapidViewId)), CompleteSprintViewModel.class);
    }

    /** Completes the sprint; its incomplete issues go where the host's default sends them. */
    public Response<SprintModel> postCompleteSprint(Long sprintId, Long rapidViewId)
    {
        return post(gh().path("sprint").path(String.valueOf(sprintId)).path("complete"),
                ImmutableMap.of("rapidViewId", rapidViewId), SprintModel.class);
    }

    /** Completes the sprint, sending its incomplete issues to a sprint, the backlog (-1) or a new sprint (-2). */
    public Response<SprintModel> postCompleteSprint(Long sprintId, Long rapidViewId, Long incompleteIssuesDestinationId)
    {
        // ImmutableMap.of rejects null values, so a null destination id throws
        // NullPointerException before any request is sent. Use the two-argument overload to keep
        // the host's default destination.
        return post(gh().path("sprint").path(String.valueOf(sprintId)).path("complete"),
                ImmutableMap.of("rapidViewId", rapidViewId, "incompleteIssuesDestinationId", incompleteIssuesDestinationId), SprintModel.class);
    }
}
