package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** Body of a rank change: the issues move before or after the named issue, on the rank field given. */
public class RankModel
{
    public Long customFieldId;
    public List<String> issueKeys = new ArrayList<>();
    /**
     * Give an issue key in one of these two fields to say where the issues go.
     */
    public String rankBeforeKey;
    public String rankAfterKey;
}
