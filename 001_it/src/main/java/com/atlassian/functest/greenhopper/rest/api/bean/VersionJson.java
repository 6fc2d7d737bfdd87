/*
 * Holds a board version read from the public API, exposed only through getters.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;


/** A version on a board; releaseDate is ISO-8601 text. */
public class VersionJson extends Bean
{
    private Long id;
    private String self;
    private Long projectId;
    private String name;
    private String description;
    /**
     * Primitive, so a missing archived or released member reads as false, while a missing Long or
     * String field reads as null.
     */
    private boolean archived;
    private boolean released;
    private String releaseDate;

    public Long getId()
    {
        return id;
    }

    public String getSelf()
    {
        return self;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isArchived()
    {
        return archived;
    }

    public boolean isReleased()
    {
        return released;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }
}
