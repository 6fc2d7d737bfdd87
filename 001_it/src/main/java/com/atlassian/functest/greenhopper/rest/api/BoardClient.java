/*
 * Creates, reads and deletes boards and lists what hangs off a board through the public agile
 * board resource. Every list call lets PageQueryParams add its query parameters to a path under
 * the board, then parses the answer either as a typed page or, for issue lists, as a search
 * result.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.functest.greenhopper.rest.api.bean.BoardConfigJson;
import com.atlassian.functest.greenhopper.rest.api.bean.BoardJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.api.bean.VersionJson;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.rest.v2.search.SearchResultsBean;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** The public board resource, {base}/rest/agile/1.0/board. */
public class BoardClient extends AbstractAgileClient<BoardClient>
{
    @Inject
    public BoardClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    private WebResource boards()
    {
        return agileResource().path("board");
    }

    /**
     * The numeric id becomes a path segment under board.
     */
    private WebResource board(long boardId)
    {
        return boards().path(String.valueOf(boardId));
    }

    /** POST board {"name","type","filterId"} -> 201 and the board. */
    public Response<BoardJson> createBoard(String name, String type, long filterId)
    {
        // ImmutableMap rejects a null name or type with an exception before any request; the body
        // is sent as JSON.
        return toResponse(() -> post(boards(), ImmutableMap.of("name", name, "type", type, "filterId", filterId)), BoardJson.class);
    }

    public Response<Void> deleteBoard(long boardId)
    {
        // No answer body is parsed, only the status.
        return toResponse(() -> delete(board(boardId)));
    }

    public Response<BoardJson> getBoard(long boardId)
    {
        return toResponse(() -> get(board(boardId)), BoardJson.class);
    }

    public Response<BoardJson> getBoard(String self)
    {
        // A board's self link as the host gave it, not a path built from an id.
        return toResponse(() -> get(selfResource(self)), BoardJson.class);
    }

    /** GET board with the filters name, type, projectKeyOrId and paging. */
    public Response<PageJson<BoardJson>> getBoards(PageQueryParams params)
    {
        // typeOf builds the full type PageJson<BoardJson>, so Gson can fill the page's values as
        // BoardJson despite erasure; the other paged calls do the same for their item type.
        return toResponse(() -> get(params.applyTo(boards())), typeOf(PageJson.class, BoardJson.class));
    }

    public Response<BoardConfigJson> getConfiguration(long boardId)
    {
        // The board's configuration is a sub-path with no query parameters.
        return toResponse(() -> get(board(boardId).path("configuration")), BoardConfigJson.class);
    }

    /** The board's epics; filter done=true|false. */
    public Response<PageJson<EpicJson>> getEpics(long boardId, PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(board(boardId).path("epic"))), typeOf(PageJson.class, EpicJson.class));
    }

    /** Every issue of the board; jql, expand, fields and paging. */
    public Response<SearchResultsBean> getIssues(long boardId, PageQueryParams params)
    {
        // The issue lists answer in search-result shape, so each goes through searchResults
        // instead of a page type.
        return searchResults(params.applyTo(board(boardId).path("issue")));
    }

    public Response<SearchResultsBean> getIssuesFromBacklog(long boardId, PageQueryParams params)
    {
        return searchResults(params.applyTo(board(boardId).path("backlog")));
    }

    public Response<SearchResultsBean> getIssuesForEpic(long boardId, long epicId, PageQueryParams params)
    {
        // board/{id}/epic/{epicId}/issue, e.g. board 7 and epic 42 give board/7/epic/42/issue.
        return searchResults(params.applyTo(board(boardId).path("epic").path(String.valueOf(epicId)).path("issue")));
    }

    public Response<SearchResultsBean> getIssuesWithoutEpics(long boardId, PageQueryParams params)
    {
        // The fixed segment none stands in the epic id's place to ask for issues in no epic.
        return searchResults(params.applyTo(board(boardId).path("epic").path("none").path("issue")));
    }

    public Response<SearchResultsBean> getIssuesForSprint(long boardId, long sprintId, PageQueryParams params)
    {
        // Issues of one sprint on this board: board/{id}/sprint/{sprintId}/issue.
        return searchResults(params.applyTo(board(boardId).path("sprint").path(String.valueOf(sprintId)).path("issue")));
    }

    public Response<PageJson<ProjectJsonBean>> getProjects(long boardId, PageQueryParams params)
    {
        // Projects come as Jira's own project bean inside the page.
        return toResponse(() -> get(params.applyTo(board(boardId).path("project"))), typeOf(PageJson.class, ProjectJsonBean.class));
    }

    /** The board's sprints; filter state=future,active,closed. */
    public Response<PageJson<SprintJson>> getSprints(long boardId, PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(board(boardId).path("sprint"))), typeOf(PageJson.class, SprintJson.class));
    }

    /** The versions of the board's projects; filter released=true|false. */
    public Response<PageJson<VersionJson>> getVersions(long boardId, PageQueryParams params)
    {
        return toResponse(() -> get(params.applyTo(board(boardId).path("version"))), typeOf(PageJson.class, VersionJson.class));
    }

    public Response<VersionJson> getVersion(String self)
    {
        // A version's self link, called as it is.
        return toResponse(() -> get(selfResource(self)), VersionJson.class);
    }

    private Response<SearchResultsBean> searchResults(WebResource resource)
    {
        // Shared GET for the issue lists, parsed as SearchResultsBean.
        return toResponse(() -> get(resource), SearchResultsBean.class);
    }
}
