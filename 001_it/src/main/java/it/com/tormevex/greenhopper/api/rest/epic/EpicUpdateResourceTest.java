/*
 * Integration tests for partial updates of an epic through the REST epic resource. setUp prepares
 * the parent test state, creates a default board and logs a client in as test. It then creates an
 * epic in project PR, marks it done and snapshots it as originalEpic. Each test sends an
 * EpicUpdateJson and compares the response with that snapshot: fields left unset in the builder
 * must keep their values, while set fields replace them. Further cases check 404 for hidden or
 * missing epics, 403 when edit rights are removed, and addressing the epic by key.
 */
package it.com.tormevex.greenhopper.api.rest.epic;

import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicJson;
import com.atlassian.functest.greenhopper.rest.api.bean.EpicUpdateJson;
import com.atlassian.greenhopper.dataset.EmptyJiraDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertForbidden;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class EpicUpdateResourceTest extends AbstractPublicRestApiTest
{
    /**
     * Set in setUp, which runs before every test, so each test works on its own new epic.
     */
    private Long epicId;
    /**
     * Read after markAsDone, so its done flag is true and the unchanged-field checks compare
     * against a done epic.
     */
    private EpicJson originalEpic;

    private EpicClient epicClient;

    @Before
    @Override
    public void setUp() throws Exception
    {
        // This override replaces the parent setUp, so the parent one is called explicitly before
        // the board and epic are created.
        super.setUp();

        createDefaultBoard();
        epicClient = epicClient().loginAs("test");
        epicId = epicClient.createEpic("PR", "name");
        // Marking the epic done makes setDone(false) in the first test a real change, from true to
        // false.
        epicClient.markAsDone(epicId);
        originalEpic = assertOk(epicClient().getEpic(epicId));
    }

    @Test
    public void partialUpdateWorksForAllEditableFields()
    {
        final String newName = "new name";
        final String newSummary = "new summary";
        final EpicJson.ColorJson newColour = new EpicJson.ColorJson("color_4");

        // All four editable fields are set in one request; the response body already holds the
        // updated epic, so no second read is made.
        final EpicJson updatedEpic = assertOk(
                epicClient.updateEpicPartially(
                        epicId,
                        EpicUpdateJson.builder()
                                .setName(newName)
                                .setSummary(newSummary)
                                .setColor(newColour)
                                .setDone(false)
                                .build()
                )
        );

        assertThat(updatedEpic, allOf(
                hasProperty("name", is(newName)),
                hasProperty("summary", is(newSummary)),
                hasProperty("color", is(newColour)),
                hasProperty("done", is(false))
        ));
    }

    @Test
    public void partialUpdateForNotDefinedFieldsDoesNotChangeThem()
    {
        // An empty builder sends no fields, so every property must equal originalEpic, with done
        // still true.
        final EpicJson updatedEpic = assertOk(
                epicClient.updateEpicPartially(
                        epicId,
                        EpicUpdateJson.builder()
                            .build()
                )
        );

        assertThat(updatedEpic, allOf(
                hasProperty("name", is(originalEpic.getName())),
                hasProperty("summary", is(originalEpic.getSummary())),
                hasProperty("color", is(originalEpic.getColor())),
                hasProperty("done", is(originalEpic.isDone()))
        ));
    }

    @Test
    public void partialUpdateChangeOnlySelectedFields()
    {
        final String newSummary = "new summary";
        final EpicJson.ColorJson newColour = new EpicJson.ColorJson("color_4");

        // Only summary and color are set, so name and done must come back unchanged; done stays
        // true from setUp.
        final EpicJson updatedEpic = assertOk(
                epicClient.updateEpicPartially(
                        epicId,
                        EpicUpdateJson.builder()
                                .setSummary(newSummary)
                                .setColor(newColour)
                                .build()
                )
        );

        assertThat(updatedEpic, allOf(
                hasProperty("name", is(originalEpic.getName())),
                hasProperty("summary", is(newSummary)),
                hasProperty("color", is(newColour)),
                hasProperty("done", is(originalEpic.isDone()))
        ));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToSeeEpic()
    {
        // Only browse permission is removed from the Users role; an update from abcd is expected
        // to get 404, the same as for an epic that does not exist.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.BROWSE_PROJECTS, EmptyJiraDataSet.Roles.USERS_ID);

        assertNotFound(epicClient()
                .loginAs("abcd")
                .updateEpicPartially(
                        epicId,
                        EpicUpdateJson.builder().build()
                )
        );
    }

    @Test
    public void notFoundIsReturnedWhenEpicNotExist()
    {
        // Expected to match no issue in the restored dataset.
        final long notExistingEpicId = 10000L;

        assertNotFound(epicClient.updateEpicPartially(
                notExistingEpicId,
                EpicUpdateJson.builder().build()
        ));
    }

    @Test
    public void forbiddenIsReturnedWhenUserDoesNotHavePermissionToSeeEpic()
    {
        // Edit-issues is removed from the Developers role while browse permission stays, so abcd
        // can still see the epic and the expected answer is 403 rather than the 404 of the browse
        // case.
        backdoor().permissionSchemes().removeProjectRolePermission(EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID, ProjectPermissions.EDIT_ISSUES, EmptyJiraDataSet.Roles.DEVELOPERS_ID);

        assertForbidden(epicClient()
                .loginAs("abcd")
                .updateEpicPartially(
                        epicId,
                        EpicUpdateJson.builder().build()
                )
        );
    }

    @Test
    public void updateWorksIfEpicIsRefereedByKey()
    {
        final String newName = "new name";

        // The key is read back from the server because setUp keeps only the numeric id.
        final String epicKey = assertOk(epicClient().getEpic(epicId)).getKey();

        // Same partial update call, but given the key string in place of the id.
        EpicJson updatedEpic = assertOk(epicClient.updateEpicPartially(
                epicKey,
                EpicUpdateJson.builder().setName(newName).build()
        ));

        assertThat(updatedEpic, hasProperty("name", is(newName)));
    }
}
