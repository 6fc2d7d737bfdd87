/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rapid.view;

import com.atlassian.jira.issue.status.Status;

import java.util.List;

/** A board column and the statuses mapped to it. */
public class Column
{
    private final String name;
    private final List<Status> statuses;

    public Column(String name, List<Status> statuses)
    {
        this.name = name;
        this.statuses = statuses;
    }

    public String getName()
    {
        return name;
    }
}
