package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

/** The version a version report is about. */
public class VersionModel
{
    public Long id;
    public String name;
    public String description;
    public boolean released;
    /**
     * Both dates stay text. Nothing here parses or checks them.
     */
    public String startDate;
    public String releaseDate;
}
