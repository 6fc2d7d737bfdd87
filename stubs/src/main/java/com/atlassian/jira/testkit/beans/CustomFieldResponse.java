/*
 * Replacement, written for this suite, of the test-kit's custom-field bean (outside code that no registry
 * serves). Only the members the suite calls; Gson maps it from JSON.
 */
package com.atlassian.jira.testkit.beans;

public class CustomFieldResponse
{
    public String id;
    public String name;
    public String untranslatedName;
    public String description;
    public String type;
    public String searcher;

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "CustomFieldResponse{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
