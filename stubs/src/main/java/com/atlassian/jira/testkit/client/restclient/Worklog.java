/*
 * Replacement, written for this suite, of the test-kit client's worklog of an issue (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

public class Worklog
{
    public String self;
    public String id;
    public String issueId;
    public String comment;
    public String started;
    public String timeSpent;
    public Long timeSpentSeconds;
    public Issue.User author;
}
