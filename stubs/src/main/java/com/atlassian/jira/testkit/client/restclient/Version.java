/*
 * Replacement, written for this suite, of the test-kit client's project version (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import org.joda.time.LocalDate;

public class Version
{
    public String self;
    public Long id;
    public String name;
    public String description;
    public String project;
    public Long projectId;
    public Boolean archived;
    public Boolean released;
    public String releaseDate;
    public String startDate;

    public Version name(String name)
    {
        this.name = name;
        return this;
    }

    public Version description(String description)
    {
        this.description = description;
        return this;
    }

    public Version project(String projectKey)
    {
        this.project = projectKey;
        return this;
    }

    public Version released(Boolean released)
    {
        this.released = released;
        return this;
    }

    /** Sent as "yyyy-MM-dd". */
    public Version releaseDate(LocalDate releaseDate)
    {
        this.releaseDate = releaseDate == null ? null : releaseDate.toString("yyyy-MM-dd");
        return this;
    }

    @Override
    public String toString()
    {
        return "Version{id=" + id + ", name=" + name + ", project=" + project + ", projectId=" + projectId + ", released=" + released + "}";
    }
}
