/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.workcontext.api;

/** Marks the current thread as doing the host's work while it is open (try-with-resources). */
public class WorkContextDoorway implements AutoCloseable
{
    private static final ThreadLocal<Integer> OPEN = ThreadLocal.withInitial(() -> 0);

    public WorkContextDoorway open()
    {
        OPEN.set(OPEN.get() + 1);
        return this;
    }

    @Override
    public void close()
    {
        OPEN.set(OPEN.get() - 1);
    }
}
