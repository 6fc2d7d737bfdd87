/*
 * Integration tests check that the Sprint field picker offers sprint suggestions under four
 * licence states (invalid, expired, users exceeded and valid), both in the edit dialog and in
 * inline editing on the view issue page. A one-time class setup creates project SPA, adds Sprint
 * to the Default Screen, creates a Scrum board with two future sprints and creates one issue. The
 * results are kept in static fields shared by every test. Each test sets a licence and opens that
 * issue. The inline tests first put the issue into the first future sprint through the edit
 * dialog, then every test opens a picker and asserts that at least one suggestion appears.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.jira.webtest.webdriver.util.AUIBlanket;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.field.EditSprintPicker;
import com.atlassian.webdriver.greenhopper.component.viewissue.ViewIssueInlineEditField;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Tests that the sprint picker is always present when JIRA Software is in force
 * regardless of license state.
 */
@RestoreOnce("empty-jira.zip")
public class SprintPickerAvailabilitySofwareTest extends BaseJiraSoftwareLicenseTest
{
    private static final String TEST_PROJECT_KEY = "SPA";

    /**
     * The picker's container class comes from the field id customfield_10320, the same id passed
     * to the inline field lookup, so the Sprint field must have that id in the restored data.
     */
    private static final String SPRINT_CUSTOM_FIELD_CONTAINER_ID =
            EditSprintPicker.getContainerClassName("customfield_10320");

    @Inject
    private static ClientUtils clientUtils;

    @Inject
    private static SprintClient sprintClient;

    /**
     * The single issue created in setUpClass and opened by every test.
     */
    private static IssueCreateResponse issue;

    /**
     * The first sprint created on the board; the inline tests put the issue into it.
     */
    private static SprintModel futureSprint1;

    /**
     * Used to wait for the modal blanket to close after the edit dialog is submitted.
     */
    @Inject
    private AUIBlanket auiBlanket;

    /**
     * Set by goToIssue; the edit and inline helpers read it, so goToIssue must run first.
     */
    private GhViewIssuePage ghViewIssuePage;

    @BeforeClass
    public static void setUpClass()
    {
        final ProjectControl projectControl = new ProjectControl(getEnvironmentData());
        final Long testProjectId =
                projectControl.addProjectAndGetId("Sprint Picker Test Project", TEST_PROJECT_KEY, "admin");

        final ScreensControl screensControl = new ScreensControl(getEnvironmentData());
        // Without Sprint on the Default Screen, the edit dialog would have no sprint field to
        // bind.
        screensControl.addFieldToScreen("Default Screen", "Sprint");

        final Long scrumBoardId = clientUtils.createScrumBoard("A Scrum Board", testProjectId);

        // assertOk also returns the created sprint model, which is kept for the inline tests; the
        // second sprint is only checked for success.
        futureSprint1 = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(scrumBoardId, "Future Sprint 1"));
        ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(scrumBoardId, "Future Sprint 2"));

        issue = backdoor().issues().createIssue(testProjectId, "An issue in SW-2303");
    }

    @Test
    public void testSprintsPopulateInDialogPickerWhenUnlicensed()
    {
        setInvalidSoftwareLicense();
        testSprintsPopulateInDialogPicker();
    }

    @Test
    public void testSprintsPopulateInDialogPickerWhenLicenseExpired()
    {
        setExpiredSoftwareLicense();
        testSprintsPopulateInDialogPicker();
    }

    @Test
    public void testSprintsPopulateInDialogPickerWhenUsersExceeded()
    {
        setUserExceededSoftwareLicense();
        testSprintsPopulateInDialogPicker();
    }

    @Test
    public void testSprintsPopulateInDialogPickerWhenLicensed()
    {
        setValidSoftwareLicense();
        testSprintsPopulateInDialogPicker();
    }

    @Test
    public void testSprintsPopulateInInLinePickerWhenUnlicensed()
    {
        setInvalidSoftwareLicense();
        testSprintsPopulateInInlinePicker();
    }

    @Test
    public void testSprintsPopulateInInLinePickerWhenLicenseExpired()
    {
        setExpiredSoftwareLicense();
        testSprintsPopulateInInlinePicker();
    }

    @Test
    public void testSprintsPopulateInInLinePickerWhenUsersExceeded()
    {
        setUserExceededSoftwareLicense();
        testSprintsPopulateInInlinePicker();
    }

    @Test
    public void testSprintsPopulateInInlinePickerWhenLicensed()
    {
        setValidSoftwareLicense();
        testSprintsPopulateInInlinePicker();
    }

    private void testSprintsPopulateInInlinePicker()
    {
        // goToIssue must run before addCurrentIssueToSprint, which reads ghViewIssuePage from this
        // step.
        goToIssue(issue.key);
        addCurrentIssueToSprint(futureSprint1);
        assertSprintsPopulatedInInlinePicker();
    }

    private void testSprintsPopulateInDialogPicker()
    {
        goToIssue(issue.key);
        assertSprintsPopulatedInDialogPicker();
    }

    private void assertSprintsPopulatedInDialogPicker()
    {
        final EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        final EditSprintPicker editSprintPicker =
                editDialog.getCustomField(EditSprintPicker.class, SPRINT_CUSTOM_FIELD_CONTAINER_ID);
        editSprintPicker.triggerSuggestions();
        // Waits for the suggestions list to appear before reading it, so the assertion does not
        // run against a list that is still loading.
        Poller.waitUntilTrue(suggestionsListIsPresent());

        // hasNext being true means the picker returned at least one sprint; an empty suggestion
        // list fails the test.
        Assert.assertThat("Sprints are populated in picker", editSprintPicker.suggestSprints().byDefaultTimeout().iterator()
                .hasNext(), CoreMatchers.is(true));
    }

    private void assertSprintsPopulatedInInlinePicker()
    {
        final ViewIssueInlineEditField<EditSprintPicker> viewIssueInlineEditField =
                ghViewIssuePage.getInlineEditableCustomField(EditSprintPicker.class, "customfield_10320",
                        SPRINT_CUSTOM_FIELD_CONTAINER_ID);
        // startEditing switches the field into edit mode, which must happen before
        // getEditableField and triggerSuggestions.
        viewIssueInlineEditField.startEditing();
        final EditSprintPicker editSprintPicker = viewIssueInlineEditField.getEditableField();
        editSprintPicker.triggerSuggestions();
        Poller.waitUntilTrue(suggestionsListIsPresent());

        Assert.assertThat("Sprints are populated in inlined picker", editSprintPicker.suggestSprints().byDefaultTimeout().iterator()
                .hasNext(), CoreMatchers.is(true));
    }

    private TimedQuery<Boolean> suggestionsListIsPresent()
    {
        // The list counts as present only while the element has all of these classes, including
        // active.
        return finder.find(By.cssSelector(".text.aui-ss-field.ajs-dirty-warning-exempt.active")).timed().isPresent();
    }

    private void addCurrentIssueToSprint(final SprintModel sprintModel)
    {
        final EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        final EditSprintPicker editSprintPicker =
                editDialog.getCustomField(EditSprintPicker.class, SPRINT_CUSTOM_FIELD_CONTAINER_ID);

        editSprintPicker.selectSprint(sprintModel);
        editDialog.submit();

        // Waiting for the blanket to close keeps the next step from acting while the dialog
        // overlay still covers the page.
        auiBlanket.waitUntilClosed();
    }

    private void goToIssue(final String issueKey)
    {
        ghViewIssuePage = navigator.viewIssue(issueKey);
    }
}
