package com.atlassian.functest.greenhopper.rest.internal.model;

import java.util.ArrayList;
import java.util.Collection;

/** Body of flagging or unflagging issues, with an optional comment added to each. */
public class FlagRequest
{
    public Collection<String> issueKeys = new ArrayList<>();
    /**
     * True flags the listed issues, and false clears their flag.
     */
    public boolean flag;
    public String comment;
}
