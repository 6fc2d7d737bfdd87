package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** A workflow status as the board's column configuration shows it. */
public class Status
{
    public String id;
    public String name;
    public String description;
    public String iconUrl;
    public String statusCategoryId;
    public Long issueCount;
    public boolean isPresentInWorkflow;
    public boolean isInitial;
    public boolean isResolutionDone;

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /** Statuses are the same when their ids are. */
    @Override
    public boolean equals(Object o)
    {
        // Only id counts: statuses with the same id but different names or counts are equal, and
        // two null ids are equal too.
        return o instanceof Status && java.util.Objects.equals(id, ((Status) o).id);
    }

    @Override
    public int hashCode()
    {
        // Hashes id alone to agree with equals.
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return "Status{id=" + id + ", name=" + name + "}";
    }
}
