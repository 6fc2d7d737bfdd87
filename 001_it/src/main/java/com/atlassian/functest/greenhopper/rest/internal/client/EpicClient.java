/*
 * Links issues to epics, unlinks them and lists epics for pickers, all under the epics path of
 * gh(). The add and remove calls send the issue keys as a JSON list and expect no body back. The
 * listing reads a reply made of grouped lists of epic names, mapped onto the three nested classes
 * below.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/** Epics and their issues: {base}/rest/greenhopper/1.0/epics. */
public class EpicClient extends GreenHopperRestClient<EpicClient>
{
    @Inject
    public EpicClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public Response<Void> addIssuesToEpic(String epicKey, String... issueKeys)
    {
        return addIssuesToEpic(epicKey, false, false, issueKeys);
    }

    /** Links the issues to the epic; epics and sub-tasks among them are skipped, or refused, as the flags say. */
    public Response<Void> addIssuesToEpic(String epicKey, boolean ignoreEpics, boolean ignoreSubtasks, String... issueKeys)
    {
        // Arrays.asList keeps the keys in the order given; a call with no keys sends an empty
        // list. ImmutableMap.of would throw on a null epic-independent value, but the flags are
        // primitives and cannot be null.
        return put(gh().path("epics").path(epicKey).path("add"), ImmutableMap.of("issueKeys", Arrays.asList(issueKeys),
                "ignoreEpics", ignoreEpics, "ignoreSubtasks", ignoreSubtasks), Void.class);
    }

    public Response<Void> removeIssuesFromEpic(String... issueKeys)
    {
        // The path names no epic; only the issue keys are sent.
        return put(gh().path("epics").path("remove"), ImmutableMap.of("issueKeys", Arrays.asList(issueKeys)), Void.class);
    }

    /** Epics whose key or name matches the query, those of the project first; null leaves a parameter out. */
    public Response<FindEpicNamesResponse> listEpics(String searchQuery, int maxResults, String projectKey)
    {
        // maxResults is always sent, even when it is zero or negative. The other two parameters
        // are sent only when they are not null.
        WebResource resource = gh().path("epics").queryParam("maxResults", String.valueOf(maxResults));
        if (searchQuery != null)
        {
            resource = resource.queryParam("searchQuery", searchQuery);
        }
        if (projectKey != null)
        {
            resource = resource.queryParam("projectKey", projectKey);
        }
        return get(resource, FindEpicNamesResponse.class);
    }

    public static class FindEpicNamesResponse
    {
        public int total;
        public List<EpicList> epicLists = new ArrayList<>();
    }

    public static class EpicList
    {
        public String listDescriptor;
        /**
         * Holds the epics of one group, labelled by listDescriptor.
         */
        public List<EpicNameModel> epicNames = new ArrayList<>();
    }

    public static class EpicNameModel
    {
        public String key;
        public String name;
        public boolean isDone;
    }
}
