/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.api.rapid.view;

/** A board's swimlane: a name and the JQL of the issues in it. */
public class Swimlane
{
    private final String name;
    private final String query;

    public Swimlane(String name, String query)
    {
        this.name = name;
        this.query = query;
    }

    public String getName()
    {
        return name;
    }
}
