/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.bc.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectService
{
    GetProjectResult getProjectByKey(ApplicationUser user, String key);

    CreateProjectValidationResult validateCreateProject(ApplicationUser user, ProjectCreationData projectCreationData);

    Project createProject(CreateProjectValidationResult result);

    interface GetProjectResult
    {
        /** Null when no project has the key. */
        Project getProject();
    }

    interface CreateProjectValidationResult
    {
    }
}
