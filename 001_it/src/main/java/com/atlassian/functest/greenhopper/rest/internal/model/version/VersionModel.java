package com.atlassian.functest.greenhopper.rest.internal.model.version;

/** A version to create, and the created version; dates are the host's display strings. */
public class VersionModel
{
    /**
     * Null on a version to create, and set on the created one.
     */
    public Long id;
    public Long projectId;
    public String name;
    public String description;
    public String startDate;
    public String releaseDate;
    public boolean released;
}
