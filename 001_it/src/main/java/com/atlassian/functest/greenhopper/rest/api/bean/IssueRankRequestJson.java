package com.atlassian.functest.greenhopper.rest.api.bean;

import java.util.List;

/** The body of an issue rank: the issues (ids or keys) go before rankBeforeIssue or after rankAfterIssue. */
public class IssueRankRequestJson extends Bean
{
    private final List<String> issues;
    private final String rankBeforeIssue;
    private final String rankAfterIssue;
    private final Long rankCustomFieldId;

    /**
     * The list is stored as given, not copied; nulls for either anchor or the field id are kept as
     * null.
     */
    public IssueRankRequestJson(List<String> issues, String rankBeforeIssue, String rankAfterIssue, Long rankCustomFieldId)
    {
        this.issues = issues;
        this.rankBeforeIssue = rankBeforeIssue;
        this.rankAfterIssue = rankAfterIssue;
        this.rankCustomFieldId = rankCustomFieldId;
    }
}
