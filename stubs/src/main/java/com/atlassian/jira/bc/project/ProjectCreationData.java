/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;

/** What a new project is made from. */
public class ProjectCreationData
{
    private final String name;
    private final String key;
    private final String description;
    /**
     * Lead, URL, assignee type and project type are stored but have no getters in this stub,
     * unlike the host's class, which also lets callers read them.
     */
    private final ApplicationUser lead;
    private final String url;
    private final Long assigneeType;
    private final ProjectTypeKey projectTypeKey;

    private ProjectCreationData(Builder builder)
    {
        this.name = builder.name;
        this.key = builder.key;
        this.description = builder.description;
        this.lead = builder.lead;
        this.url = builder.url;
        this.assigneeType = builder.assigneeType;
        this.projectTypeKey = builder.projectTypeKey;
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        return key;
    }

    public String getDescription()
    {
        return description;
    }

    public static class Builder
    {
        private String name;
        private String key;
        private String description;
        private ApplicationUser lead;
        private String url;
        private Long assigneeType;
        private ProjectTypeKey projectTypeKey;

        public Builder withName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder withKey(String key)
        {
            this.key = key;
            return this;
        }

        public Builder withDescription(String description)
        {
            this.description = description;
            return this;
        }

        public Builder withLead(ApplicationUser lead)
        {
            this.lead = lead;
            return this;
        }

        public Builder withUrl(String url)
        {
            this.url = url;
            return this;
        }

        public Builder withAssigneeType(Long assigneeType)
        {
            this.assigneeType = assigneeType;
            return this;
        }

        public Builder withType(ProjectTypeKey projectTypeKey)
        {
            this.projectTypeKey = projectTypeKey;
            return this;
        }

        public ProjectCreationData build()
        {
            return new ProjectCreationData(this);
        }
    }
}
