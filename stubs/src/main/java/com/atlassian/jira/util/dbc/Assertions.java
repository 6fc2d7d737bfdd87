/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util.dbc;

/** Design-by-contract checks. */
public final class Assertions
{
    private Assertions()
    {
    }

    public static <T> T notNull(T object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return object;
    }
}
