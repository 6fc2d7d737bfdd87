/*
 * Fetches the data a board page loads: the board's configuration, the board selector list, the
 * tools menu sections and the plug-in configuration tabs. It also sends the combined
 * transition-and-rank request. Each call builds a path under xboard from gh() and goes through the
 * inherited JSON helpers, with board ids sent as rapidViewId query parameters.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.functest.greenhopper.rest.internal.model.ArrayBean;
import com.atlassian.functest.greenhopper.rest.internal.model.board.BoardConfigTab;
import com.atlassian.functest.greenhopper.rest.internal.model.board.IssueTransitionAndRankServiceData.TransitionAndRankRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.board.IssueTransitionAndRankServiceData.TransitionAndRankResult;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidViews;
import com.atlassian.functest.greenhopper.rest.internal.model.board.ToolSections;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.gson.reflect.TypeToken;

import javax.inject.Inject;

/** What a board page loads: {base}/rest/greenhopper/1.0/xboard. */
public class RapidBoardClient extends GreenHopperRestClient<RapidBoardClient>
{
    @Inject
    public RapidBoardClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Lets page-object tests build the client from the tested product, which supplies the same
     * environment data the injected constructor takes.
     */
    public RapidBoardClient(JiraTestedProduct jira)
    {
        this(jira.environmentData());
    }

    public Response<RapidConfig> getConfig(Long rapidViewId)
    {
        // getConfig takes a boxed Long, and String.valueOf sends a null id as the text null.
        return get(gh().path("xboard").path("config").queryParam("rapidViewId", String.valueOf(rapidViewId)), RapidConfig.class);
    }

    /** The boards the board selector offers. */
    public Response<RapidViews> getSelectorData()
    {
        return get(gh().path("xboard").path("selectorData"), RapidViews.class);
    }

    /** The plugged tools menu sections of a board in one mode ("plan", "work" or "report"). */
    public Response<ToolSections> getToolSections(String mode, long rapidViewId)
    {
        // The mode is sent as given, without checking it against the three names. The board id
        // here is a primitive long, so it cannot be null.
        return get(gh().path("xboard").path("toolSections").queryParam("mode", mode)
                .queryParam("rapidViewId", String.valueOf(rapidViewId)), ToolSections.class);
    }

    /** The tabs of the board configuration page that plug-ins add. */
    public Response<ArrayBean<BoardConfigTab>> getConfigTabs(long rapidViewId)
    {
        // The anonymous TypeToken keeps the generic element type, so the wrapper's items are read
        // as BoardConfigTab.
        return get(gh().path("xboard").path("configTabs").queryParam("rapidViewId", String.valueOf(rapidViewId)),
                new TypeToken<ArrayBean<BoardConfigTab>>() {}.getType());
    }

    public Response<TransitionAndRankResult> transitionAndRank(TransitionAndRankRequest request)
    {
        return put(gh().path("xboard").path("transitionAndRank"), request, TransitionAndRankResult.class);
    }
}
