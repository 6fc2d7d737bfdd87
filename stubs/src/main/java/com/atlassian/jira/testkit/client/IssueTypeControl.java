/*
 * Replacement, written for this suite, of the test-kit client's issue-type control (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;

import java.util.List;

/**
 * GET issueTypes -> [{"id":"10000","name":"Epic","nameTranslation":"Epic","description","subtask":false}] (name as stored, nameTranslation as the user reads it).
 */
public class IssueTypeControl extends BackdoorControl<IssueTypeControl>
{
    public IssueTypeControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    public List<IssueType> getIssueTypes()
    {
        return call(() -> createResource().path("issueTypes").get(ClientResponse.class), new TypeToken<List<IssueType>>() {}.getType());
    }

    public static class IssueType
    {
        public String id;
        public String name;
        public String nameTranslation;
        public String description;
        public boolean subtask;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getNameTranslation()
        {
            return nameTranslation;
        }

        public String getDescription()
        {
            return description;
        }
    }
}
