/*
 * Replacement, written for this suite, of the test-kit client's issue status (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.Objects;

public class Status
{
    public String self;
    public String id;
    public String name;
    public String description;
    public StatusCategory statusCategory;

    public String id()
    {
        return id;
    }

    public String name()
    {
        return name;
    }

    public StatusCategory statusCategory()
    {
        return statusCategory;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Status && Objects.equals(((Status) o).id, id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return "Status{id=" + id + ", name=" + name + "}";
    }

    public static class StatusCategory
    {
        public Long id;
        public String key;
        public String name;
        public String colorName;

        public Long id()
        {
            return id;
        }
    }
}
