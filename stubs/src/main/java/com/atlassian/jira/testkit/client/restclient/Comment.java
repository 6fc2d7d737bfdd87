/*
 * Replacement, written for this suite, of the test-kit client's issue comment (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

public class Comment
{
    public String self;
    public String id;
    public String body;
    public String renderedBody;
    public String created;
    public String updated;
    public Issue.User author;
    public Visibility visibility;

    public static class Visibility
    {
        public String type;
        public String value;
    }
}
