/*
 * Integration tests for reading epics through the REST epic resource, run against Jira restored
 * from an empty dataset. Before each test, a client is logged in as admin and a project PR led by
 * admin is created. Each test then creates epics through client helpers and checks the returned
 * JSON, the status code, or both. The cases cover lookup by numeric id, by key and by self link,
 * the done flag, the error when a sub-task is moved into an epic, and 404 for hidden or missing
 * epics.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.collection.IsMapContaining.hasEntry;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * The dataset is restored before the tests, so the project, role and permission scheme constants
 * used below match a known state.
 */
@Restore ("empty-jira.zip")
public final class EpicResourceTest extends AbstractGreenHopperRestApiTest
{
    // Locale used to render the expected error message text that the response is compared against.
    private static final String DATASET_LOCALE = "en_US";

    private final String projectKey = "PR";
    private final String epicSummary = "Epic name";

    // Logged in as admin in setUp; only the permission test switches its login.
    private EpicClient epicClient;

    @Before
    public void setUp() throws Exception
    {
        epicClient = epicClient().loginAs("admin");
        // Runs after the client is built, so every test has project PR to create epics in.
        createProjectLedBy("admin", projectKey);
    }

    @Test
    public void singleEpicIsReturnedAndContainsAllFieldsInRightFormat()
    {
        final String epicLabel = "epicLabel";

        // The epic label custom field is set here, so the name checked below should equal the
        // label and not the summary.
        final IssueCreateResponse epic = clientUtils().createEpic(projectKey, epicSummary, EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        final EpicJson epicJson = assertOk(epicClient.getEpic(epic.id));

        // The id is parsed from the create response's string id. Color is checked only by its
        // "color_" prefix because the test does not choose it. A new epic must report done as
        // false.
        assertThat(epicJson, allOf(
                hasProperty("id", is(Long.parseLong(epic.id))),
                hasProperty("key", is(epic.key)),
                hasProperty("name", is(epicLabel)),
                hasProperty("summary", is(epicSummary)),
                hasProperty("color", hasProperty("key", startsWith("color_"))),
                hasProperty("done", is(false))
        ));
    }

    @Test
    public void epicShouldBeReturnedWhenWasRequestedByKey()
    {
        final String epicLabel = "epicLabel";

        final IssueCreateResponse epic = clientUtils().createEpic(projectKey, epicSummary, EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        final EpicJson epicJson = assertOk(epicClient().getEpic(epic.key));

        assertThat(epicJson.getKey(), is(epic.key));
    }

    @Test
    public void properErrorShouldBeReturnedWhenAddingSubtaskToEpic()
    {
        final String epicLabel = "epicLabel";
        final IssueCreateResponse epic = clientUtils().createEpic(projectKey, epicSummary, EmptyJiraDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicLabel);
        // A sub-task needs a parent, so a plain Task is created first and the sub-task is placed
        // under its key.
        final IssueCreateResponse parentIssue = clientUtils().createIssue("Task", projectKey, "issue summary");
        final IssueCreateResponse subtask = clientUtils().createSubTask("Technische Aufgabe", parentIssue.key, "sub-task summary");

        // Moving the sub-task is expected to fail with 400 and a soft-error entry equal to the
        // localized message, built with two line breaks as its argument.
        final Response response = epicClient().moveIssuesToEpic(epic.key, ImmutableList.of(subtask.key));

        assertBadRequest(response);
        assertThat(response.entity.errors, hasEntry(("soft-error"), backdoor().i18n().getText("gh.epic.associate.error.subtask", "<br /><br />", DATASET_LOCALE)));
    }

    @Test
    public void doneStatusIsReturned()
    {
        final Long epicId = epicClient().createEpic(projectKey, epicSummary);
        // A freshly created epic reads back as not done, as the first test shows, so marking it
        // done checks that the flag flips to true.
        epicClient.markAsDone(epicId);
        final EpicJson epicJson = assertOk(epicClient.getEpic(epicId));

        assertThat(epicJson, hasProperty("done", is(true)));
    }

    @Test
    public void undoneEpicIsReturnedWhenEpicStatusHasNoValue()
    {
        final Long epicId = epicClient.createEpic(projectKey, epicSummary);
        // A null status value must read back as not done rather than causing an error.
        epicClient.setEpicStatus(epicId, null);
        final EpicJson epicJson = assertOk(epicClient.getEpic(epicId));

        assertThat(epicJson, hasProperty("done", is(false)));
    }

    @Test
    public void selfLinksWork() {
        final Long epicId = epicClient().createEpic(projectKey, epicSummary);

        final EpicJson epicFromRest = assertOk(epicClient.getEpic(epicId));
        // Follows the self URL from the first response; equal beans show the link leads to the
        // same epic.
        final EpicJson epicFromSelf = assertOk(epicClient.getEpicBySelf(epicFromRest.getSelf()));
        assertThat(epicFromSelf, equalTo(epicFromRest));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeEpic()
    {
        // Browse permission moves from the Users role to the Administrators role; the test expects
        // abcd to lose sight of the epic while admin keeps it.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.ADMINISTRATORS_ID);
        final Long epicId = epicClient().createEpic(projectKey, "name");

        // The hidden epic gives 404 rather than 403; logging back in as admin then proves the epic
        // exists, so the 404 comes from permissions.
        assertNotFound(epicClient.loginAs("abcd").getEpic(epicId));
        assertOk(epicClient.loginAs("admin").getEpic(epicId));
    }

    @Test
    public void notFoundIsReturnedWhenEpicNotExist()
    {
        // Id 10000 is expected to match no issue in the restored empty dataset.
        assertNotFound(epicClient.getEpic(10000L));
    }
}
