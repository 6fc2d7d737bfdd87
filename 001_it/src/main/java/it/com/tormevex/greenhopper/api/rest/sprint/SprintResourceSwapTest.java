/*
 * Integration tests for the REST call that swaps the positions of two sprints on a board. setUp
 * creates two sprints on the default board and checks that the board lists them in creation order.
 * A successful swap returns no content and reverses that order, and swapping a sprint with itself
 * returns no content and changes nothing. A missing or unreadable sprint in either argument gives
 * not found. A sprint the caller can read but not edit gives forbidden, and the helper methods
 * build those cases from restricted or user-owned boards.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.ProjectRoleClient;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.all;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNoContent;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isSprint;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;

@Restore("empty-jira.zip")
public class SprintResourceSwapTest extends AbstractPublicRestApiTest
{
    /**
     * Recreated in setUp before every test, so each test starts from the order sprint1 then
     * sprint2.
     */
    private SprintJson sprint1;
    private SprintJson sprint2;
    /**
     * The long literal is boxed into a Long, hence the suppressed boxing warning.
     */
    @SuppressWarnings("boxing")
    private final Long notExistingSprintId = 1000L;

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();

        createDefaultBoard();
        // Creation order sets the initial board order that the swap assertions compare against.
        sprint1 = sprintClient().createSprint("sprint 1", boardId);
        sprint2 = sprintClient().createSprint("sprint 2", boardId);

        // Checking the baseline first means a later order check really shows the effect of the
        // swap.
        assertSprintsAreInOrder(sprint1, sprint2);
    }

    @Test
    public void sprintsAreSwappedAndNoContentIsReturnedWhenEverythingIsOk()
    {
        Response response = sprintClient().swapSprint(sprint1.getId(), sprint2.getId());
        assertNoContent(response);

        assertSprintsAreInOrder(sprint2, sprint1);
    }

    @Test
    public void notFoundIsReturnedWhenSprintDoesNotExist()
    {
        Response response = sprintClient().swapSprint(notExistingSprintId, sprint2.getId());
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHaveAccessSprint()
    {
        // This local sprint1 shadows the field and lives on an admin-only board; the call is made
        // as abcd.
        SprintJson sprint1 = createRestrictedSprint();
        Response response = sprintClient().loginAs("abcd").swapSprint(sprint1.getId(), sprint2.getId());
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenSecondSprintDoesNotExist()
    {
        Response response = sprintClient().swapSprint(sprint1.getId(), notExistingSprintId);
        assertNotFound(response);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHaveAccessToSecondSprint()
    {
        // Same as above, but the unreadable sprint is the second argument, so both argument
        // positions are checked.
        SprintJson sprint2 = createRestrictedSprint();
        Response response = sprintClient().loginAs("abcd").swapSprint(sprint1.getId(), sprint2.getId());
        assertNotFound(response);
    }

    @Test
    public void nothingIsChangedEndEmptyResponseIsReturnedWhenSprintIsSwappedWithItself()
    {
        // A self-swap still answers no content; the order check below shows that the board is left
        // untouched.
        Response response = sprintClient().swapSprint(sprint1.getId(), sprint1.getId());
        assertNoContent(response);

        assertSprintsAreInOrder(sprint1, sprint2);
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveEditPermissionToFirstSprint()
    {
        // The user test leads DEVPR and can edit only the sprint on their own board, so the call
        // is forbidden because of sprint1. The next test swaps the roles of the two arguments.
        SprintJson sprint2 = createSprintEditableByUser("DEVPR", "test");
        Response response = sprintClient().loginAs("test").swapSprint(sprint1.getId(), sprint2.getId());
        assertForbidden(response);
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHaveEditPermissionToSecondSprint()
    {
        SprintJson sprint1 = createSprintEditableByUser("DEVPR", "test");
        Response response = sprintClient().loginAs("test").swapSprint(sprint1.getId(), sprint2.getId());
        assertForbidden(response);
    }

    private void assertSprintsAreInOrder(SprintJson sprint1, SprintJson sprint2)
    {
        // contains requires exactly two sprints in the given order, so an extra sprint on the
        // board also fails this check.
        PageJson<SprintJson> sprintJsonPageJson = assertOk(boardClient().getSprints(boardId, all()));
        assertThat(sprintJsonPageJson.getValues(), contains(
                isSprint(sprint1),
                isSprint(sprint2))
        );
    }

    private SprintJson createRestrictedSprint()
    {
        // The board is visible only to admin, so the returned sprint can't be read by other users.
        long restrictedBoardId = rapidViewClient().createBoardOnlyForAdmin("PR");
        return sprintClient().createSprint("not readable by not admins", restrictedBoardId);
    }

    private SprintJson createSprintEditableByUser(String projectKey, String user)
    {
        // The user leads the new project and is added to its Administrators role; no groups are
        // passed, only the user.
        createProjectLedBy(user, projectKey);
        new ProjectRoleClient(getEnvironmentData()).addActors(projectKey, "Administrators", null, new String[]{user});

        long developerBoardId = rapidViewClient().createBoardOnlyForUser(projectKey, user);

        // The sprint is created while logged in as that user, on a board visible only to them.
        return sprintClient().loginAs(user).createSprint("editable only by " + user, developerBoardId);
    }
}
