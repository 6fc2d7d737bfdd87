/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.web.bean;

/** Which page of results a search returns: from start, at most max (-1: all). */
public class PagerFilter
{
    private final int start;
    private final int max;

    public PagerFilter(int start, int max)
    {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter()
    {
        return new PagerFilter(0, -1);
    }
}
