package com.atlassian.functest.greenhopper.rest.internal.model;

/** Body of a move: the item goes after the one at the given URI. */
public class MoveModel
{
    /**
     * Holds a URI as a string, not a numeric id.
     */
    public String after;

    public MoveModel(String after)
    {
        this.after = after;
    }
}
