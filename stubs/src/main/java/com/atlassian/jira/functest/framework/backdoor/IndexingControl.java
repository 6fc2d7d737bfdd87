/*
 * Replacement, written for this suite, of the func-test framework's indexing control (outside
 * code that no registry serves): asks the host how far its background indexing is and waits for
 * it to finish.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.BackdoorControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.util.concurrent.TimeUnit;

/**
 * GET indexing/background -> {"finished":true,"progress":100} (progress 0..100 of the current background indexing).
 */
public class IndexingControl extends BackdoorControl<IndexingControl>
{
    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    private static final long POLL_MS = 200;

    public IndexingControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public IndexingProgress getInBackgroundProgress()
    {
        return new IndexingProgress();
    }

    private State readBackgroundState()
    {
        return call(() -> createResource().path("indexing").path("background").get(ClientResponse.class), State.class);
    }

    static class State
    {
        boolean finished;
        int progress;
    }

    /** The background indexing the host is running now. */
    public class IndexingProgress
    {
        public boolean isIndexingFinished()
        {
            final State state = readBackgroundState();
            return state != null && state.finished;
        }

        /** Blocks until the host reports its background indexing finished. */
        public void waitForCompletion()
        {
            final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (!isIndexingFinished())
            {
                if (System.currentTimeMillis() > deadline)
                {
                    throw new IllegalStateException("Background indexing did not finish within " + TIMEOUT_MS + " ms");
                }
                try
                {
                    Thread.sleep(POLL_MS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for background indexing", e);
                }
            }
        }
    }
}
