/*
 * Drives Jira's sprint field through the browser and checks what each edit leaves stored. setUp
 * builds a fresh project with a scrum board, one unstarted sprint, two started sprints and one
 * bug. The test methods first put that bug into a sprint through the edit dialog and then act on
 * it. After each change the issue is opened again, so the assertions read saved state rather than
 * the page that was just edited. Sprints are completed through a REST client, and the permission
 * tests move the project to a new scheme and log in as a restricted user.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.field.EditSprintPicker;
import com.atlassian.webdriver.greenhopper.component.viewissue.ViewIssueInlineEditField;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class EditSprintPickerTest extends AbstractGreenHopperWebTest {
    @Inject
    private SprintClient sprintClient;
    @Inject
    private CompleteSprintClient completeSprintClient;
    @Inject
    private ClientUtils clientUtils;
    /**
     * These controls are built in setUp from the environment data rather than injected, so they
     * are usable only after setUp has run.
     */
    private UserController userController;
    private ProjectControl projectControl;
    private PermissionSchemesControl permissionSchemesControl;
    private Long scrumBoardId;
    private IssueCreateResponse issue;
    private GhViewIssuePage ghViewIssuePage;
    private SprintModel sprintA;
    private SprintModel sprintB;
    /**
     * Key of the project that setUp creates and creates the bug in.
     */
    private final static String sprintPickerTestProjectKey = "SPT";
    /**
     * Kept so the permission tests can move this one project onto a copied permission scheme.
     */
    private Long sprintPickerTestProjectId;

    /**
     * Prefix for the active sprints' random names: with the 20-character UUID slice, a name is 27
     * characters, "Sprint " plus something like the first 20 characters of a UUID, hyphens
     * included.
     */
    private final static String SPRINT_PREFIX = "Sprint ";

    /**
     * Created but never started here, so it serves as the target for unresolved issues whenever a
     * sprint is completed.
     */
    private SprintModel futureSprint;
    private ScreensControl screensControl;

    @Before
    public void setUp() {
        login("admin");

        userController = new UserController(getEnvironmentData());
        projectControl = new ProjectControl(getEnvironmentData());
        permissionSchemesControl = new PermissionSchemesControl(getEnvironmentData());

        screensControl = new ScreensControl(getEnvironmentData());
        // Puts the Sprint field on the default screen so the edit dialog offers a picker for it.
        screensControl.addFieldToScreen("Default Screen", "Sprint");

        sprintPickerTestProjectId = projectControl.addProjectAndGetId("Sprint Picker Test Project", sprintPickerTestProjectKey, "admin");
        scrumBoardId = clientUtils.createScrumBoard("A Scrum Board", sprintPickerTestProjectId);

        // assertOk fails setUp unless the REST call succeeded, and hands back the created sprint.
        futureSprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(scrumBoardId, "Future Sprint"));

        // Random names keep the two sprints apart, so a containsString check on the view page
        // matches only the intended sprint.
        String sprintNameA = SPRINT_PREFIX + StringUtils.substring(UUID.randomUUID().toString(), 0, 20);
        String sprintNameB = SPRINT_PREFIX + StringUtils.substring(UUID.randomUUID().toString(), 0, 20);

        // Parallel sprints are switched on before the two sprints are started so that sprintA and
        // sprintB can be active on the same board at once.
        featuresClient.putParallelSprintsToggle(true);
        sprintA = clientUtils.createAndStartSprint(sprintNameA, scrumBoardId);
        sprintB = clientUtils.createAndStartSprint(sprintNameB, scrumBoardId);

        issue = clientUtils.createIssue("Bug", sprintPickerTestProjectKey, "A bug in Full");
    }

    @Test
    public void testAddingIssueToSprint() throws Exception {
        addIssueToSprint(sprintA);
    }

    @Test
    public void testAddingIssueToFutureSprint() throws Exception {
        addIssueToSprint(futureSprint);
    }

    /**
     * Shared body of the two add tests. It selects the sprint and submits, then waits for the view
     * field to show the name. It then reopens the dialog and checks that the picker holds exactly
     * that name.
     */
    private void addIssueToSprint(SprintModel sprintModel) {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintModel);
        goToIssue(issue.key);
        assertViewIssueSprintFieldContainsSprint(sprintModel);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        assertEditDialogHasSprintSelected(editDialog, sprintModel);
    }

    /**
     * Clears the picker and submits, then expects the sprint field to be missing from the view
     * page altogether rather than shown empty.
     */
    public void testRemovingAnIssueFromSprint() throws Exception {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintA);
        goToIssue(issue.key);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        EditSprintPicker editSprintPicker = getEditSprintPicker(editDialog);
        editSprintPicker.clear();
        editDialog.submit();

        goToIssue(issue.key);
        assertSprintFieldIsGone();
    }

    @Test
    public void testPickerWithCompletedSprint() throws Exception {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintA);
        // Completing sprintA sends its unresolved issues to futureSprint. The test expects the bug
        // to show futureSprint as selected, with sprintA among the dialog's completed sprints.
        completeSprintAndSendUnresolvedIssuesToFutureSprint(sprintA, futureSprint.id);

        goToIssue(issue.key);
        assertViewIssueSprintFieldContainsSprint(futureSprint);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        assertEditDialogHasSprintSelected(editDialog, futureSprint);
        assertEditDialogHasCompletedSprint(editDialog, sprintA);
    }

    @Test
    public void testPickerWithCompletedAndCurrentSprint() throws Exception {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintA);
        // completeSprint also moves unresolved issues to futureSprint; selecting sprintB next
        // makes it the selected sprint while sprintA stays as a completed one.
        completeSprint(sprintA);
        addCurrentIssueToSprint(sprintB);

        goToIssue(issue.key);
        // The view field lists both sprints, so both substring checks pass on the same text, while
        // the dialog selects only sprintB.
        assertViewIssueSprintFieldContainsSprint(sprintA);
        assertViewIssueSprintFieldContainsSprint(sprintB);

        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        assertEditDialogHasSprintSelected(editDialog, sprintB);
        assertEditDialogHasCompletedSprint(editDialog, sprintA);
    }

    @Test
    public void testSprintPickerWithoutSchedulePermission() {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintB);

        userController.createReadOnlyUser("noSchedule");
        // The copied scheme grants everyone browse and edit but not schedule, and is applied to
        // this project before switching users.
        Long newDefaultSchemeId = permissionSchemesControl.copyDefaultScheme("New default scheme");
        permissionSchemesControl.addEveryonePermission(newDefaultSchemeId, ProjectPermissions.BROWSE_PROJECTS);
        permissionSchemesControl.addEveryonePermission(newDefaultSchemeId, ProjectPermissions.EDIT_ISSUES);
        projectControl.setPermissionScheme(sprintPickerTestProjectId, newDefaultSchemeId);
        logOut();
        login("noSchedule");

        goToIssue(issue.key);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        // Without schedule permission the dialog has no picker, only a read-only element that
        // still names sprintB.
        assertThat("There should be no sprint picker in the edit dialog.", editDialog.find(By.className("js-sprint-picker")).isPresent(), is(false));
        assertSprintFieldIsReadonlyAndContains(editDialog, sprintB);
        // Editing a different field and submitting must leave the sprint in place, which the
        // reload below checks.
        editDialog.setFields(Collections.singletonMap("description", "Modifying description to include " + sprintB.name));
        editDialog.submit();

        goToIssue(issue.key);
        assertViewIssueSprintFieldContainsSprint(sprintB);
    }

    @Test
    public void testSprintPickerWithoutEditPermission() {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintB);

        userController.createReadOnlyUser("noEdit");
        Long newDefaultSchemeId = permissionSchemesControl.copyDefaultScheme("New default scheme");
        // The reverse case: schedule is granted but edit is not, so the view page's sprint field
        // must not be editable.
        permissionSchemesControl.addEveryonePermission(newDefaultSchemeId, ProjectPermissions.BROWSE_PROJECTS);
        permissionSchemesControl.addEveryonePermission(newDefaultSchemeId, ProjectPermissions.SCHEDULE_ISSUES);
        projectControl.setPermissionScheme(sprintPickerTestProjectId, newDefaultSchemeId);
        logOut();
        login("noEdit");

        goToIssue(issue.key);
        assertSprintFieldNotEditable();
    }

    @Test
    public void testSprintPickerOnSubtask() {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintA);

        // The subtask is created under the bug after the bug joined sprintA. It is expected to
        // show sprintA but to offer no way to change it, either inline or in the dialog.
        IssueCreateResponse subtask = clientUtils.createSubTask("Technische Aufgabe", issue.key, "Subtask");
        goToIssue(subtask.key);

        assertSprintFieldNotEditable();

        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        assertThat("There should be no sprint picker in the edit dialog.", editDialog.find(By.className("js-sprint-picker")).isPresent(), is(false));
        // Submitting a dialog that has no picker must not clear the subtask's sprint; the check
        // polls the current page.
        editDialog.submit();

        assertViewIssueSprintFieldContainsSprint(sprintA);
    }

    @Test
    public void testInlineEditSprintPicker() throws Exception {
        goToIssue(issue.key);
        addCurrentIssueToSprint(sprintA);

        goToIssue(issue.key);

        // The inline field is found through the same custom field id and container class that the
        // dialog helper uses.
        ViewIssueInlineEditField<EditSprintPicker> viewIssueInlineEditField = ghViewIssuePage
                .getInlineEditableCustomField(EditSprintPicker.class, "customfield_10320", "js-customfield_10320-ss-container");
        viewIssueInlineEditField.startEditing();

        EditSprintPicker editableField = viewIssueInlineEditField.getEditableField();
        // Selecting sprintB in place of sprintA and saving; after a reload the view field must
        // contain sprintB's name.
        editableField.selectSprint(sprintB);
        viewIssueInlineEditField.save();

        goToIssue(issue.key);
        assertViewIssueSprintFieldContainsSprint(sprintB);
    }

    private void assertSprintFieldIsGone() {
        assertThat("The sprint field isn't there.", ghViewIssuePage.isCustomFieldPresent(10320L), is(false));
    }

    private void assertEditDialogHasSprintSelected(EditIssueDialog editIssueDialog, SprintModel sprintModel) {
        // Exact equality with the name, since the picker holds a single selected sprint.
        assertThat("Sprint should be selected.", getEditSprintPicker(editIssueDialog).getValue(), is(sprintModel.name));
    }

    private void assertViewIssueSprintFieldContainsSprint(final SprintModel expectedSprint) {
        // Polls until the text matches or the poller times out, as the field may fill in after the
        // page loads; containsString lets it pass when several sprints are listed.
        Poller.waitUntilTrue("View issue sprint field should contain value.", Conditions.forMatcher(getTextForSprintField(), containsString(expectedSprint.name)));
    }

    private void assertEditDialogHasCompletedSprint(EditIssueDialog editIssueDialog, SprintModel expectedSprint) {
        // Only the text of the first matching completed-sprint link is read, and it is checked by
        // substring.
        String dialogCompletedSprints = getEditDialogCompletedSprintsText(editIssueDialog);
        assertThat("Edit dialog should contains completed sprint.", StringUtils.contains(dialogCompletedSprints, expectedSprint.name), is(true));
    }

    private void assertSprintFieldNotEditable() {
        assertThat("Sprint custom field should not be editable.", ghViewIssuePage.isCustomFieldEditable(10320L), is(false));
    }

    private void assertSprintFieldIsReadonlyAndContains(EditIssueDialog editIssueDialog, SprintModel sprintModel) {
        // For a user without schedule permission, this read-only element stands in the dialog
        // where the picker would be.
        PageElement readonlySprintField = editIssueDialog.find(By.className("js-readonly-sprint"));
        assertThat("The sprint field is readonly", readonlySprintField.isPresent(), is(true));
        final String contents = readonlySprintField.getText();
        assertThat("The readonly sprint field contains sprintModel", StringUtils.contains(contents, sprintModel.name), is(true));
    }

    private void assertScopeChangeWarningVisibility(EditIssueDialog editIssueDialog, boolean shown) {
        PageElement scopeChangeWarning = editIssueDialog.find(By.className("ghx-sprint-picker-scope-warning"));
        // Waits until visibility equals shown, so it can check both that the warning appears and
        // that it stays hidden.
        Poller.waitUntil("The scope change warning has specified visibility.", scopeChangeWarning.timed().isVisible(), is(shown));
    }

    /**
     * Acts on whichever issue ghViewIssuePage last loaded, so goToIssue must have run first; it
     * does not reload afterwards.
     */
    private void addCurrentIssueToSprint(SprintModel sprintModel) {
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        EditSprintPicker editSprintPicker = getEditSprintPicker(editDialog);
        editSprintPicker.selectSprint(sprintModel);
        editDialog.submit();
    }

    private void completeSprint(SprintModel sprintModel) {
        // Always sends unresolved issues to futureSprint; the method below makes the same call
        // with a target chosen by the caller.
        completeSprintClient.postCompleteSprint(sprintModel.id, scrumBoardId, futureSprint.id);
    }

    private void completeSprintAndSendUnresolvedIssuesToFutureSprint(SprintModel sprintModel, Long futureSprintId) {
        completeSprintClient.postCompleteSprint(sprintModel.id, scrumBoardId, futureSprintId);
    }

    private void goToIssue(String issueKey) {
        // Replaces the shared page object that every view-page helper reads from.
        ghViewIssuePage = navigator.viewIssue(issueKey);
    }

    private EditSprintPicker getEditSprintPicker(EditIssueDialog editIssueDialog) {
        // The container class carries custom field id 10320, the same id that the view-page
        // helpers query.
        return editIssueDialog.getCustomField(EditSprintPicker.class, "js-customfield_10320-ss-container");
    }

    private TimedQuery<String> getTextForSprintField() {
        return ghViewIssuePage.getTextForCustomField(10320L);
    }

    private String getEditDialogCompletedSprintsText(EditIssueDialog editIssueDialog) {
        return editIssueDialog.find(By.cssSelector(".js-customfield_10320-completed-sprints > a")).getText();
    }
}
