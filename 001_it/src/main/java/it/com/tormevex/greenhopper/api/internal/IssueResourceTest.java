/*
 * Integration tests for the issue detail view and the matches-board check, run against restored
 * test data. prepare builds three REST clients and sets a site-wide dark feature before every
 * test. The detail tests add fields to board ALL's detail view configuration, read issue FULL-7,
 * and look up each field by id to check its category. The permission tests change permission
 * scheme 0 through the backdoor and compare what different logins get back. testMatchesBoard
 * checks the error statuses for unknown input, then which keys a board reports as matching before
 * and after a column's statuses are cleared.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.DetailViewFieldConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.IssueDetailView;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.MatchesBoardResponse;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class IssueResourceTest extends AbstractGreenHopperRestTest
{
    /**
     * Project role id passed to removeProjectRolePermission; both permission tests take a
     * permission away from this role in scheme 0 before making their first request.
     */
    private static final long USERS_ROLE_ID = 10000L;

    private DetailsViewClient detailsViewClient;
    private DetailViewFieldConfigClient detailViewFieldConfigClient;
    private RapidViewConfigClient rapidViewConfigClient;

    @Override
    @Before
    public void prepare ()
    {
        // Runs the base class setup first; the clients below are then created from
        // getEnvironmentData.
        super.prepare();
        detailsViewClient = new DetailsViewClient(getEnvironmentData());
        detailViewFieldConfigClient = new DetailViewFieldConfigClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());

        // switch on the emergency-disable flag of the editable details view
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void testReturnsCorrectIssueDetails ()
    {
        // Only the response body is used; both the key and the id 10006 must match what FULL-7 has
        // in the restored data.
        final IssueDetailView detailView = detailsViewClient.getIssueDetailsResponse(DefaultDataSet.RapidViews.ALL.id, "FULL-7").body;
        assertThat(detailView, CoreMatchers.notNullValue());
        assertThat(detailView.key, CoreMatchers.is("FULL-7"));
        assertThat(detailView.id, CoreMatchers.is(10006L));
    }

    @Test
    public void testReturnsCustomFieldsInIssueDetail ()
    {
        // Logs in through websudo as admin before the backdoor calls that create custom fields.
        backdoor().websudo().loginAs("admin");
        // The returned ids are what postAddField takes and what the detail view later reports as
        // field.id.
        final String textCustomFieldId = backdoor().customFields().createCustomField("My Text Area", "My Text Area", "com.atlassian.jira.plugin.system.customfieldtypes:textarea", null);
        final String dateCustomFieldId = backdoor().customFields().createCustomField("My Date Field", "My Date Field", "com.atlassian.jira.plugin.system.customfieldtypes:datepicker", null);

        // A field must be added to board ALL's detail view configuration before it can show up in
        // an issue's detail view; a null body fails the test at this step.
        final RapidViewEditModel.DetailViewFieldEntry textCustomFieldEntry = detailViewFieldConfigClient.postAddField(DefaultDataSet.RapidViews.ALL.id, textCustomFieldId).body;
        assertThat(textCustomFieldEntry, CoreMatchers.notNullValue());

        final RapidViewEditModel.DetailViewFieldEntry dateCustomFieldEntry = detailViewFieldConfigClient.postAddField(DefaultDataSet.RapidViews.ALL.id, dateCustomFieldId).body;
        assertThat(dateCustomFieldEntry, CoreMatchers.notNullValue());

        final IssueDetailView detailView = detailsViewClient.getIssueDetailsResponse(DefaultDataSet.RapidViews.ALL.id, "FULL-7").body;

        // The loop checks the category only for fields that are present, so these flags, checked
        // after the loop, are what make a missing field fail the test.
        boolean foundTextField = false;
        boolean foundDateField = false;

        for (IssueDetailView.FieldEntry field : detailView.fields)
        {
            if (field.id.equals(textCustomFieldId))
            {
                foundTextField = true;
                // A text area field is expected under details and a date picker under dates, so
                // the category follows the field type.
                assertThat(field.category, CoreMatchers.is("details"));
            }

            if (field.id.equals(dateCustomFieldId))
            {
                foundDateField = true;
                assertThat(field.category, CoreMatchers.is("dates"));
            }
        }

        assertThat(foundTextField, CoreMatchers.is(true));
        assertThat(foundDateField, CoreMatchers.is(true));
    }

    @Test
    public void testReturnsConfigurableSystemFieldsInIssueDetail ()
    {
        // System fields are added by their fixed ids, so unlike the custom field test, nothing is
        // created first.
        final RapidViewEditModel.DetailViewFieldEntry securityLevelFieldEntry = detailViewFieldConfigClient.postAddField(DefaultDataSet.RapidViews.ALL.id, "security").body;
        assertThat(securityLevelFieldEntry, CoreMatchers.notNullValue());

        final RapidViewEditModel.DetailViewFieldEntry resolutionFieldEntry = detailViewFieldConfigClient.postAddField(DefaultDataSet.RapidViews.ALL.id, "resolution").body;
        assertThat(resolutionFieldEntry, CoreMatchers.notNullValue());

        final RapidViewEditModel.DetailViewFieldEntry environmentFieldEntry = detailViewFieldConfigClient.postAddField(DefaultDataSet.RapidViews.ALL.id, "environment").body;
        assertThat(environmentFieldEntry, CoreMatchers.notNullValue());

        final IssueDetailView detailView = detailsViewClient.getIssueDetailsResponse(DefaultDataSet.RapidViews.ALL.id, "FULL-7").body;

        boolean foundSecurityField = false;
        boolean foundResolutionField = false;
        boolean foundEnvironmentField = false;

        for (IssueDetailView.FieldEntry field : detailView.fields)
        {
            if (field.id.equals("security"))
            {
                foundSecurityField = true;
                assertThat(field.category, CoreMatchers.is("details"));
                // The rendered html of the security field for FULL-7 must be exactly the text
                // None.
                assertThat(field.html, CoreMatchers.is("None"));

            }

            if (field.id.equals("resolution"))
            {
                foundResolutionField = true;
                assertThat(field.category, CoreMatchers.is("details"));
            }

            if (field.id.equals("environment"))
            {
                foundEnvironmentField = true;
                assertThat(field.category, CoreMatchers.is("details"));
            }
        }

        assertThat(foundSecurityField, CoreMatchers.is(true));
        assertThat(foundResolutionField, CoreMatchers.is(true));
        assertThat(foundEnvironmentField, CoreMatchers.is(true));
    }

    @Test
    public void testPermission ()
    {
        backdoor().permissionSchemes().removeProjectRolePermission(0L, ProjectPermissions.ADD_COMMENTS, USERS_ROLE_ID);
        //Request the issue details as user "abcd", who lacks the add comments permission.
        DetailsViewClient anonClient = detailsViewClient.loginAs("abcd");
        IssueDetailView detailView = anonClient.getIssueDetailsResponse(DefaultDataSet.RapidViews.TEST.id, "FULL-7").body;
        // Editable is expected to be false as well as canCreateComment, even though only the add
        // comments permission was removed.
        assertThat("Should not have edit permission", detailView.editable, CoreMatchers.is(false));
        assertThat("Should not have create comment permission", detailView.canCreateComment, CoreMatchers.is(false));

        // Add comments is now granted to everyone in scheme 0, and the admin login must see both
        // flags as true.
        backdoor().permissionSchemes().addEveryonePermission(0L, ProjectPermissions.ADD_COMMENTS);
        //Now came back has permission.
        DetailsViewClient adminClient = detailsViewClient.loginAs("admin");
        detailView = adminClient.getIssueDetailsResponse(DefaultDataSet.RapidViews.TEST.id, "FULL-7").body;
        assertThat("Should have edit permission", detailView.editable, CoreMatchers.is(true));
        assertThat("Should have create comment permission", detailView.canCreateComment, CoreMatchers.is(true));
    }

    /**
     * An unknown issue key gives 400 while a board id that is not in the data gives 404. The rest
     * compares which of the given issues boards ALL and ASD report as matching, before and after
     * board ALL's config changes.
     */
    @Test
    public void testMatchesBoard ()
    {

        // ********** Issue can not be found ********** //
        assertBadRequest(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, "ABC-1231321"));

        // ********** Rapid View can not be found ********** //
        assertNotFound(detailsViewClient.getMatchesBoard(88L, "FULL-1"));

        // ********** Filter on boards that return all issue statuses ********** //

        MatchesBoardResponse response = assertOk(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, "FULL-1", "FULL-2", "FULL-9"));
        // hasItems only checks that these keys are present; the response may contain more.
        assertThat(response.issueIdsOrKeys, CoreMatchers.hasItems("FULL-1", "FULL-2", "FULL-9"));

        // Issues may also be given by numeric id, and the response then lists that id string
        // rather than the key.
        response = assertOk(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, DefaultDataSet.FULL_1_ID.toString()));
        assertThat(response.issueIdsOrKeys, CoreMatchers.hasItems(DefaultDataSet.FULL_1_ID.toString()));

        response = assertOk(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ASD.id, "FULL-1", "FULL-2", "FULL-9"));
        // Board ASD matches none of these issues, so the answer is an empty list with an OK
        // status, not an error.
        assertThat(response.issueIdsOrKeys, CoreMatchers.is(Matchers.<String>empty()));

        // ********** Filter on a board with one status excluded ********** //
        final RapidViewEditModel editModel = assertOk(rapidViewConfigClient.getEditModel(DefaultDataSet.RapidViews.ALL.id));

        //clear the mapped statuses of the third column.
        editModel.rapidListConfig.mappedColumns.get(2).mappedStatuses = Lists.newArrayList();
        // Saving the edited config means the third column no longer maps any status, which should
        // remove issues in those statuses from the board's matches.
        rapidViewConfigClient.putRapidListConfig(editModel.rapidListConfig);

        response = assertOk(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, "FULL-1", "FULL-2", "FULL-9"));
        assertThat(response.issueIdsOrKeys, CoreMatchers.hasItems("FULL-1", "FULL-2"));
        // FULL-9 is expected to sit in a status that was mapped only to that column, while FULL-1
        // and FULL-2 are not; with a single item, not(hasItems) means the list must not contain
        // it.
        assertThat(response.issueIdsOrKeys, CoreMatchers.not(CoreMatchers.hasItems("FULL-9")));
    }

    /**
     * The same request yields 400 without browse permission and 404 for the other login after
     * browse is granted to everyone, so each status here depends on the order of the permission
     * changes.
     */
    @Test
    public void testMatchesBoardPermissions ()
    {
        //We do not have the browse issues in the project so we should receive a badRequest.
        backdoor().permissionSchemes().removeProjectRolePermission(0L, ProjectPermissions.BROWSE_PROJECTS, USERS_ROLE_ID);
        assertBadRequest(detailsViewClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, "FULL-1", "FULL-2", "FULL-9"));

        //We added the browse project to everyone so we receive a not found.
        backdoor().permissionSchemes().addEveryonePermission(0L, ProjectPermissions.BROWSE_PROJECTS);
        // A second login is used for the request made after the permission change, instead of the
        // default client.
        DetailsViewClient anonClient = detailsViewClient.loginAs("abcd");
        assertNotFound(anonClient.getMatchesBoard(DefaultDataSet.RapidViews.ALL.id, "FULL-1", "FULL-2", "FULL-9"));
    }
}
