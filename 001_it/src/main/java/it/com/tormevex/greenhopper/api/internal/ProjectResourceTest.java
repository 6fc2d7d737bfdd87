/*
 * Integration tests for the REST endpoint that lists browseable projects, run against a restored
 * data set. Before each test, prepare sets the COMMERCIAL_FOR_ARCHIVING license and then builds a
 * fresh ProjectClient. Both tests fetch through getProjects, which asserts an OK status before
 * returning the response. The second test archives a project, checks that it drops out of the
 * list, restores it and checks that it reappears.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ProjectClient;
import com.atlassian.functest.greenhopper.rest.internal.model.Project;
import com.atlassian.functest.greenhopper.rest.internal.model.ProjectList;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtests.LicenseKeys;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link com.atlassian.greenhopper.api.internal.ProjectResource}
 */
@Restore("test-data.zip")
public class ProjectResourceTest extends AbstractGreenHopperRestTest
{

    private ProjectClient projectClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        // The license is applied in prepare, so it is in place before any test makes its archive
        // and restore calls.
        jira.backdoor().license().set(LicenseKeys.COMMERCIAL_FOR_ARCHIVING);
        projectClient = new ProjectClient(getEnvironmentData());
    }

    @Test
    public void testGetAllBrowseableProjects() throws Exception {
        Assert.assertFalse(getProjects().body.projects.isEmpty());
    }

    @Test
    public void testGetAllBrowseableProjectsNotIncludeArchived() throws Exception {
        final List<Project> projects = getProjects().body.projects;
        Assert.assertFalse(projects.isEmpty());
        final Project project = projects.get(0);
        // Archives the first listed project. archiveProject takes the numeric id as a string,
        // while restoreProject below takes a project key, which is why the key is looked up
        // through getProjectKeys.
        jira.backdoor().project().archiveProject(String.valueOf(project.id));
        Assert.assertThat(getIds(), Matchers.not(Matchers.hasItem(project.id)));
        // Restores using the first key returned for the id. The check after it shows that
        // exclusion from the list follows archive state rather than removing the project for good.
        jira.backdoor().project().restoreProject(jira.backdoor().project().getProjectKeys(project.id).get(0));
        Assert.assertThat(getIds(), Matchers.hasItem(project.id));
    }

    private List<Long> getIds() {
        // Each call fetches a fresh list, so the two assertions in the archive test see the state
        // after archiving and after restoring respectively.
        return getProjects().body.projects.stream().map((p) -> p.id).collect(Collectors.toList());
    }

    private Response<ProjectList> getProjects() {
        final Response<ProjectList> allBrowseableProjects = projectClient.getAllBrowseableProjects();
        ResponseStatusCodeMatcher.assertOk(allBrowseableProjects);
        return allBrowseableProjects;
    }
}
