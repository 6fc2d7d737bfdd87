/*
 * Replacement, written for this suite, of the host page objects' trace checkpoint (outside code
 * that no registry serves): how many traces the page had logged when it was taken.
 */
package com.atlassian.jira.pageobjects.util;

public class Tracer
{
    private final long position;

    Tracer(long position)
    {
        this.position = position;
    }

    long getPosition()
    {
        return position;
    }
}
