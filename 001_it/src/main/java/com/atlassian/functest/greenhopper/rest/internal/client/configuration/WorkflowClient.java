/*
 * Creates statuses in a board's simplified workflow and converts a project's workflow to a
 * simplified one, both by POST under "workflow". Each call passes its Response through read(),
 * which returns the body for any 2xx status. Any other status throws with a description of the
 * attempted action, so callers get the model or an exception, never a failing Response.
 */
package com.atlassian.functest.greenhopper.rest.internal.client.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.GreenHopperRestClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.ConvertWorkflow;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.Status;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.StatusCategoryId;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/** A board's simplified workflow: {base}/rest/greenhopper/1.0/workflow. */
public class WorkflowClient extends GreenHopperRestClient<WorkflowClient>
{
    @Inject
    public WorkflowClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** A new status in the board's workflow, of the host's default category. */
    public Status postCreateStatus(Long rapidViewId, String statusName)
    {
        // Delegates with a null category, which the three-argument form turns into a body without
        // that key.
        return postCreateStatus(rapidViewId, statusName, null);
    }

    public Status postCreateStatus(Long rapidViewId, String statusName, StatusCategoryId statusCategoryId)
    {
        final Map<String, Object> body = new HashMap<>();
        body.put("rapidViewId", rapidViewId);
        body.put("statusName", statusName);
        // The key is left out rather than sent as null; when present, getId() supplies the value
        // sent.
        if (statusCategoryId != null)
        {
            body.put("statusCategoryId", statusCategoryId.getId());
        }
        return read(post(gh().path("workflow").path("status"), body, Status.class), "create status " + statusName);
    }

    /** Converts the project's workflow to a simplified one; a long conversion answers its task. */
    public ConvertWorkflow postConvertWorkflow(String projectKey)
    {
        return read(post(gh().path("workflow").path("convert"), ImmutableMap.of("projectKey", projectKey), ConvertWorkflow.class),
                "convert the workflow of " + projectKey);
    }

    private static <R> R read(Response<R> response, String what)
    {
        // Unlike this document's exact-200 checks, any status from 200 to 299 passes, so 201 and
        // 204 replies are accepted.
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new IllegalStateException("Could not " + what + ": " + response);
        }
        return response.body;
    }
}
