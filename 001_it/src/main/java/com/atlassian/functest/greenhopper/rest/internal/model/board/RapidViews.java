package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** The boards the board selector offers. */
public class RapidViews
{
    /**
     * Starts empty rather than null until an answer fills it.
     */
    public List<RapidView> rapidViews = new ArrayList<>();
}
