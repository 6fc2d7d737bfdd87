/*
 * Writes the issue keys of every board, serialized by Gson with pretty printing, into
 * rank-dump.json in the working directory. getBoardIds reads the board selector data and returns
 * the ids in ascending order. For each id not in excludeBoardIds, getIssueKeys reads that board's
 * planning data, and a single BoardDataObject is filled with the id and keys and serialized. Each
 * board's JSON is written directly after the previous one, with no enclosing array or separator.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidViews;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Dumps to disk all of the issue keys for each board id.  This is a utility to build a 'before' json file so that
 * you can compare a before and after set of dumps (e.g. run this test, perform some 'mass' ranking operation, run
 * this test again, then diff the two .json dumps).
 *
 */
@Ignore
public class RankDumpTestUnautomated extends AbstractGreenHopperRestTest
{
    private PlanningModeClient planningModeClient;
    private RapidBoardClient rapidBoardClient;
    private RankClient rankClient;
    /**
     * Starts empty, so every board is dumped unless ids are added here.
     */
    private List<Long> excludeBoardIds = Lists.newArrayList();

    @Before
    public void setup()
    {
        this.rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        this.planningModeClient = new PlanningModeClient(getEnvironmentData());
        this.rankClient = new RankClient(getEnvironmentData());
    }

    @Test
    public void testRankDump() throws IOException
    {
        // FileWriter with a bare name truncates any existing rank-dump.json, so a previous dump
        // must be renamed before a second run.
        final FileWriter writer = new FileWriter("rank-dump.json");
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // One instance is reused; both fields are overwritten before each serialization, so no
        // data leaks from one board to the next.
        BoardDataObject dataObject = new BoardDataObject();
        for (Long boardId : getBoardIds())
        {
            if(!excludeBoardIds.contains(boardId))
            {
                System.err.println("dumping boardId " + boardId);
                String[] issues = getIssueKeys(boardId);
                dataObject.boardId = boardId;
                dataObject.issueIds = Arrays.asList(issues);
                String json = gson.toJson(dataObject);
                // The objects are appended back to back, so the file is a sequence of JSON objects
                // rather than one JSON document.
                writer.write(json);
            }
        }
        writer.close();
    }

    private Long[] getBoardIds()
    {
        final Response<RapidViews> rapidViewsResponse = rapidBoardClient.getSelectorData();
        Iterable<RapidView> views = rapidViewsResponse.body.rapidViews;
        Iterable<Long> ids = Iterables.transform(views, new Function<RapidView, Long>()
        {
            @Override
            public Long apply(@Nullable RapidView rapidView)
            {
                return rapidView.id;
            }
        });
        List<Long> idsArray = Lists.newArrayList(ids);
        // Sorting keeps the board order the same between two dumps, so a line diff compares
        // matching boards.
        Collections.sort(idsArray);
        return idsArray.toArray(new Long[idsArray.size()]);
    }

    private String[] getIssueKeys(Long rapidViewId)
    {
        Response<PlanningData> planningDataResponse = planningModeClient.getData
                (rapidViewId);
        final Iterable<RapidBoardIssue> issues = planningDataResponse.body.issues;
        Iterable<String> issueKeys = Iterables.transform(issues, new Function<RapidBoardIssue, String>()
        {
            @Override
            public String apply(@Nullable RapidBoardIssue rapidBoardIssue)
            {
                return rapidBoardIssue.key;
            }
        });
        List<String> issueKeysArray = Lists.newArrayList(issueKeys);
        // Keys come back in the order the planning response lists them, which is what a
        // before-and-after diff compares.
        return issueKeysArray.toArray(new String[issueKeysArray.size()]);
    }

    /**
     * Gson serializes the private fields by reflection, so boardId and issueIds become the JSON
     * keys in the dump.
     */
    private static class BoardDataObject
    {
        private Long boardId;
        private List<String> issueIds;
    }
}
