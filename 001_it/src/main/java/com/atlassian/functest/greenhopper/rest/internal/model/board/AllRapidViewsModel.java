package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** Every board the user can see. */
public class AllRapidViewsModel
{
    /**
     * Starts as an empty list, not null.
     */
    public List<RapidView> views = new ArrayList<>();
}
