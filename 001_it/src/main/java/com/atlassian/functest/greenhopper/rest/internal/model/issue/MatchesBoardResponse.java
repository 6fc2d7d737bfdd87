package com.atlassian.functest.greenhopper.rest.internal.model.issue;

import java.util.ArrayList;
import java.util.List;

/** The issues, of those asked about, that the board's filter matches. */
public class MatchesBoardResponse
{
    /**
     * Ids or keys as strings. Starts empty rather than null.
     */
    public List<String> issueIdsOrKeys = new ArrayList<>();
}
