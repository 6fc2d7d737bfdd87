package com.atlassian.functest.greenhopper.rest.internal.model.board.report;

/** The version report: the version and its issues. */
public class VersionReportModel
{
    public VersionModel version;
    /**
     * Null until set. No default instance is created.
     */
    public ReportContent contents;
}
