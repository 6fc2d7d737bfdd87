/*
 * Captures the manage-views list-and-config response from Jira in four cases: the default user or
 * the "test" user, each with no projects or with one added project. Before each test, setup builds
 * a new ManageRapidViewsClient. Each test may first add a project or log in. It then calls
 * getListAndConfig and passes the response to the inherited storeResponse with a scenario name and
 * the "manageviews" group.
 */
package com.atlassian.rest.response.ManageBoards;

import com.atlassian.functest.greenhopper.rest.internal.client.ManageRapidViewsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViews;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.rest.response.AbstractRestResponseGenerator;

import org.junit.Before;
import org.junit.Test;

/**
 * This class is for populating scenarios related to an empty jira with no projects
 * which leads to empty views and filters.
 */
@Restore ("empty-jira.zip")
public class EmptyJiraManageBoards extends AbstractRestResponseGenerator
{
    private ManageRapidViewsClient manageRapidViewsClient;

    @Before
    public void setup()
    {
        manageRapidViewsClient = new ManageRapidViewsClient(getEnvironmentData());
    }

    @Test
    public void getManageViewsWithNonAdminUser()
    {
        // Logging in before the request makes the stored response show what the "test" account
        // sees, not what the client's default login sees.
        manageRapidViewsClient.loginAs("test", "test");
        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListNonAdminEmptyJira", response, "manageviews");
    }

    @Test
    public void getManageViewsWithNoProjects()
    {
        // There is no loginAs call here, so the request is sent with the client's default
        // credentials.
        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListEmptyJira", response, "manageviews");
    }

    @Test
    public void getManageViewsWithProjectsButNoFilters()
    {
        // Adds a single project led by "admin", so the board setup has a project while no filters
        // have been created.
        new ProjectControl(getEnvironmentData())
                .addProject("Project", "PROJ", "admin");

        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListNoFilters", response, "manageviews");
    }

    @Test
    public void getManageViewsWithProjectsButNoFiltersForNonAdminUser()
    {
        new ProjectControl(getEnvironmentData())
                .addProject("Project", "PROJ", "admin");

        manageRapidViewsClient.loginAs("test", "test");
        Response<RapidViews> response = manageRapidViewsClient.getListAndConfig();

        storeResponse("ViewsListNonAdminNoFilters", response, "manageviews");
    }
}
