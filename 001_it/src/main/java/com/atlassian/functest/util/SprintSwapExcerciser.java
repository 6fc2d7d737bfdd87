/*
 * Stresses sprint swapping on one board: each operation draws two future sprints at random and
 * asks the sprint client to swap them, treating any status but 204 as a failure. The future
 * sprints are read once, on first use, and reused by all threads, so later swaps do not refresh
 * the list.
 */
package com.atlassian.functest.util;

import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import java.util.List;
import java.util.Random;

/** Swaps two random future sprints of a board, over and over. */
public class SprintSwapExcerciser extends MultiThreadedExcerciser
{
    private final JIRAEnvironmentData environmentData;
    private final long rapidViewId;
    /**
     * Volatile and set once inside the synchronized sprints(), which makes the list visible to
     * every worker thread.
     */
    private volatile List<SprintJson> sprints;

    public SprintSwapExcerciser(JIRAEnvironmentData environmentData, Long rapidViewId, RandomProvider randomProvider)
    {
        super(randomProvider);
        this.environmentData = environmentData;
        this.rapidViewId = rapidViewId;
    }

    @Override
    protected void doOperation(Random random)
    {
        final List<SprintJson> futureSprints = sprints();
        final SprintJson first = futureSprints.get(random.nextInt(futureSprints.size()));
        // The two draws are independent, so both may name the same sprint.
        final SprintJson second = futureSprints.get(random.nextInt(futureSprints.size()));
        final Response<Void> response = new SprintClient(environmentData).swapSprint(first.getId(), second.getId());
        if (response.statusCode != 204)
        {
            throw new IllegalStateException("Swap failed: " + response);
        }
    }

    /** The board's future sprints, read once. */
    private synchronized List<SprintJson> sprints()
    {
        if (sprints == null)
        {
            final PageJson<SprintJson> page = new BoardClient(environmentData).getSprints(rapidViewId, PageQueryParams.param("state", "future")).body;
            // A missing page or fewer than two sprints fails setup; the field stays null, so the
            // next call tries again.
            if (page == null || page.getValues().size() < 2)
            {
                throw new IllegalStateException("Board " + rapidViewId + " has too few future sprints to swap");
            }
            sprints = page.getValues();
        }
        return sprints;
    }
}
