/*
 * Replacement, written for this suite, of the test-kit client's saved filter (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

public class Filter
{
    public String self;
    public String id;
    public String name;
    public String description;
    public String jql;
    public Boolean favourite;
    public Issue.User owner;
}
