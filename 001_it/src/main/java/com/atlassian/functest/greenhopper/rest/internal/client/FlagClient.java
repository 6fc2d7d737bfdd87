/*
 * Sets or clears the flag on issues and reads one issue's flag. flag and unflag both build a
 * FlagRequest from the keys and share the single POST, which returns the host's error collection.
 * isFlagged reads a plain boolean from the issue's own path.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.FlagRequest;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Flagging issues: {base}/rest/greenhopper/1.0/xboard/issue/flag. The host answers 200 with the
 * errors of the issues it could not flag or comment on.
 */
public class FlagClient extends GreenHopperRestClient<FlagClient>
{
    @Inject
    public FlagClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<ErrorCollection> flag(Collection<String> issueKeys)
    {
        // The same POST serves both directions; only the request's flag field differs.
        return flag(request(issueKeys, true));
    }

    public Response<ErrorCollection> unflag(Collection<String> issueKeys)
    {
        return flag(request(issueKeys, false));
    }

    public Response<ErrorCollection> flag(FlagRequest request)
    {
        return post(gh().path("xboard").path("issue").path("flag"), request, ErrorCollection.class);
    }

    public Response<Boolean> isFlagged(String issueKey)
    {
        return get(gh().path("xboard").path("issue").path("flag").path(issueKey), Boolean.class);
    }

    /**
     * Stores the caller's collection itself, not a copy, so changes made to it before the request
     * is sent reach the request.
     */
    private static FlagRequest request(Collection<String> issueKeys, boolean flag)
    {
        final FlagRequest request = new FlagRequest();
        request.issueKeys = issueKeys;
        request.flag = flag;
        return request;
    }
}
