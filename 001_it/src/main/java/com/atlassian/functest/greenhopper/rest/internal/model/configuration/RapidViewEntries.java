package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;

import java.util.ArrayList;
import java.util.List;

/** The boards that show a project's issues. */
public class RapidViewEntries
{
    /**
     * Holds board.RapidView, not the configuration package's RapidView.
     */
    public List<RapidView> views = new ArrayList<>();
}
