package com.atlassian.functest.greenhopper.rest.api.rank;

import java.util.List;

/** The answer of a rank call: one change per ranked issue, with its errors. */
public class RankResponse
{
    public List<RankableChange> rankableChanges;

    public static class RankableChange
    {
        public Long id;
        public String key;
        /**
         * Primitive, so it reads as false when the answer omits it.
         */
        public boolean wasChanged;
        public List<String> errors;
    }
}
