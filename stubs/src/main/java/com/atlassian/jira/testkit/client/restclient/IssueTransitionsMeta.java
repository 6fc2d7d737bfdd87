/*
 * Replacement, written for this suite, of the test-kit client's transitions an issue can take (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

public class IssueTransitionsMeta
{
    public String expand;
    public List<Transition> transitions;

    public static class Transition
    {
        public int id;
        public String name;
        public Status to;
    }
}
