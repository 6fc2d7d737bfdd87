package com.atlassian.functest.greenhopper.rest.internal.model.board;

/** What a board page loads first: the board's own configuration and the global one. */
public class RapidConfig
{
    /**
     * No defaults: unlike the list fields in other models, both start null until set.
     */
    public RapidViewConfig currentViewConfig;
    public RapidGlobalConfig globalConfig;
}
