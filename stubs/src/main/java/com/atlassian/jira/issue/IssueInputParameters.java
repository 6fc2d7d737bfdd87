/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.issue;

public interface IssueInputParameters
{
    IssueInputParameters setSummary(String summary);

    IssueInputParameters setProjectId(Long projectId);

    IssueInputParameters setIssueTypeId(String issueTypeId);

    IssueInputParameters setReporterId(String reporterName);

    IssueInputParameters setAssigneeId(String assigneeName);
}
