/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rapid.view;

/** A board's quick filter: a name, its JQL and a description. */
public class QuickFilter
{
    private final String name;
    private final String query;
    private final String description;

    public QuickFilter(String name, String query, String description)
    {
        this.name = name;
        this.query = query;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
