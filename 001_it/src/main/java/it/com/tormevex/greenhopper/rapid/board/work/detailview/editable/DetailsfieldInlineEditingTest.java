/*
 * Browser-driven integration tests that open the scrum board's plan mode, select the first
 * unresolved backlog issue and check inline editing of fields in the detail view's details
 * section. Each test first prepares data through the board configuration page, the versions panel,
 * the edit-issue dialog or the REST backdoor. It then calls getDetailsSection, which navigates
 * back to the board, so the earlier setup is visible. Edits are driven through submit,
 * submit-by-return, cancel and escape, and the test waits for success or error before reading the
 * field's value.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.AssigneePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.DueDatePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.ExtendedInlineTextCustomField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.PriorityPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.SprintPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.VersionMultiSelect;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigurationTabs;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.IssueDetailViewPane;
import com.atlassian.webdriver.greenhopper.dialog.CreateVersionDialog;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test data comes from the dataset archive named here, which supplies the scrum board, the sprints
 * and the backlog issues used below.
 */
@Restore("active-sprint-data.zip")
public class DetailsfieldInlineEditingTest extends BaseEditableDetailsViewWebTest {
    private ScreensControl screensControl;

    @Before
    public void setUp() throws Exception {
        // The sprint picker tests can only edit Sprint inline if the field is on the screen, so it
        // is added to the default screen before every test.
        screensControl = new ScreensControl(jira.environmentData());
        screensControl.addFieldToScreen("Default Screen", "Sprint");
    }

    @Test
    public void singleSelectIsInlineEditable_AndAbleToSubmitByReturn() {
        // The field is added to the general fields table of the board's detail view configuration
        // before the details section is opened, so the freshly loaded view shows the priority
        // picker.
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, "priority");

        PriorityPicker priorityPicker = getDetailsSection().getPriorityPicker();

        // inline edit (click on focus)
        priorityPicker.assertInlineEditable();

        // input text should popup suggestion
        priorityPicker.startInlineEdit().type("Mi");
        // The test waits for the suggestion list before selecting, so that select does not act on
        // a dropdown that has not rendered yet.
        Poller.waitUntilTrue("Suggestion should be opened", priorityPicker.isSuggestionsOpen());

        // select against suggestion should submitted by hit return
        priorityPicker.select("Minor").submitByReturn().waitForSuccess();

        // The value is read only after waitForSuccess, so it reflects the saved state rather than
        // the editor's contents.
        MatcherAssert.assertThat("New value has been submitted", priorityPicker.getValue(), Matchers.is("Minor"));
    }

    @Test
    public void singleSelectIsInlineEditable_AndAbleToCancelByEscape() {
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, "priority");

        PriorityPicker priorityPicker = getDetailsSection().getPriorityPicker();

        // inline edit (click on focus)
        priorityPicker.assertInlineEditable();

        // input text should popup suggestion
        final String currentValue = priorityPicker.getValue();
        // The value was captured before editing started, so the assertion below can prove that
        // escape discarded the selected suggestion.
        priorityPicker.startInlineEdit().type("Bl");
        Poller.waitUntilTrue("Suggestion should be opened", priorityPicker.isSuggestionsOpen());

        priorityPicker.select("Blocker").cancelByEscape().waitForSuccess();

        MatcherAssert.assertThat("New value has not been submitted", priorityPicker.getValue(), Matchers.is(currentValue));
    }

    @Test
    public void multiSelectIsInlineEditable_AndAbleToSubmitByReturn() {
        // prepare jira
        createNewVersion("1.0");

        // prepare rapid board
        VersionMultiSelect affectedVersionField = getDetailsSection().getAffectedVersionField();
        affectedVersionField.assertInlineEditable();

        final String currentValue = affectedVersionField.getValue();

        // Typing "1" should surface the version created in setup as a suggestion, which is then
        // committed with Return.
        affectedVersionField.startInlineEdit().type("1");
        Poller.waitUntilTrue("Expected suggestion presents", affectedVersionField.isSuggestionPresent());
        affectedVersionField.selectSuggestion().submitByReturn().waitForSuccess();
        // Only a change from the previous value is asserted here, not the exact text.
        MatcherAssert.assertThat("Expected new item added", affectedVersionField.getValue(), Matchers.not(currentValue));

        // continue to add a new version
        affectedVersionField.startInlineEdit().add("2.0").submit();
        // This second value is typed and added directly rather than picked from suggestions; the
        // expected text lists both versions in this order, separated by a comma and a space.
        affectedVersionField.waitForSuccess();

        MatcherAssert.assertThat("Second item added", affectedVersionField.getValue(), Matchers.is("1.0, 2.0"));
    }

    @Test
    public void multiSelectIsInlineEditable_AbleToDeleteAnItemAndSubmitByActionElement() {
        // prepare jira
        createNewVersion("1.0");

        // prepare rapid board
        VersionMultiSelect affectedVersionField = getDetailsSection().getAffectedVersionField();
        affectedVersionField.assertInlineEditable();
        affectedVersionField.startInlineEdit().add("1.0").submit();
        affectedVersionField.waitForSuccess();

        // contains is used because the field text may list more than one version.
        MatcherAssert.assertThat("Affected Version has item", affectedVersionField.getValue().contains("1.0"), Matchers.is(true));

        affectedVersionField.startInlineEdit().remove("1.0").submit();
        affectedVersionField.waitForSuccess();

        MatcherAssert.assertThat("Item removed", affectedVersionField.getValue().contains("1.0"), Matchers.is(false));
    }

    @Test
    public void multiSelectIsInlineEditable_AndAbleToCancel() {
        // prepare jira
        createNewVersion("1.0");

        VersionMultiSelect affectedVersionField = getDetailsSection().getAffectedVersionField();
        affectedVersionField.assertInlineEditable();

        final String currentValue = affectedVersionField.getValue();

        // Escape after adding an entry must leave the stored value unchanged.
        affectedVersionField.startInlineEdit().add("3.0").cancelByEscape().waitForSuccess();
        MatcherAssert.assertThat("New entry has not been added", affectedVersionField.getValue(), Matchers.is(currentValue));

        // A cancel with no pending change must also leave the value as it was.
        affectedVersionField.startInlineEdit().cancel();
        MatcherAssert.assertThat("New entry has not been added", affectedVersionField.getValue(), Matchers.is(currentValue));
    }

    @Test
    public void assigneePickerIsInlineEditable() {
        // prepare rapid board
        AssigneePicker assigneePicker = getDetailsSection().getPeopleSection().getAssigneePicker();
        assigneePicker.assertInlineEditable();

        // type in a existing assignee
        assigneePicker.startInlineEdit().type("a");
        Poller.waitUntilTrue("Expected suggestion presents", assigneePicker.isSuggestionsOpen());
        assigneePicker.select("admin").submitByReturn().waitForSuccess();
        // getTimedValue is polled because the displayed assignee updates asynchronously after the
        // save.
        Poller.waitUntilEquals("Expectd admin is assigned", "admin", assigneePicker.getTimedValue());

        // choose Unassigned but cancel the edit
        assigneePicker.startInlineEdit().type("Un").select("Unassigned").cancel();
        // Cancel is awaited like a save, so the check below reads the settled view.
        assigneePicker.waitForSuccess();

        // verify original assignee is still assigned
        Poller.waitUntilEquals("Expectd admin is STILL assigned", "admin", assigneePicker.getTimedValue());
    }

    @Test
    public void assignToMeLinkShouldBeShown_IfCurrentAssigneeIsNotLoggedInUser() {
        // prepare rapid board
        AssigneePicker assigneePicker = getDetailsSection().getPeopleSection().getAssigneePicker();
        assigneePicker.assertInlineEditable();
        // The test expects the assign-to-me link to be present before editing, and absent once
        // admin has been assigned.
        assigneePicker.assertAssigneToMeLinkPresent();

        // type in a existing assignee other than the logged in user and save
        assigneePicker.startInlineEdit().type("a").select("admin").submit();
        assigneePicker.waitForSuccess();

       // assert the Assign to me link is not shown
        assigneePicker.assertAssigneToMeLinkNotPresent();
    }

    @Test
    public void customDatePickerIsInlineEditable() {
        // prepare jira
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.DATE_FIELDS, "duedate");
        // The due date is saved through the edit-issue dialog so the field has a known value
        // before inline editing starts.
        setDueDateForSelectedIssue("11/Nov/2015");

        // prepare rapid board
        DueDatePicker dueDatePicker = getDetailsSection().getDatesSection().getDueDatePicker();

        // inline edit (click on focus)
        dueDatePicker.assertInlineEditable();

        // set a new value
        String currentValue = dueDatePicker.getValue();
        dueDatePicker.startInlineEdit().type("12/Dec/2015").submit();
        // The new value is compared as unequal to the previous one rather than equal to the typed
        // text, so display formatting does not matter.
        Poller.waitUntil("New due date saved", dueDatePicker.getTimedValue(), Matchers.not(currentValue));

        // set back the old value by cancel
        currentValue = dueDatePicker.getValue();
        // The typed date must be discarded on cancel, leaving the value read just before.
        dueDatePicker.startInlineEdit().type("01/Jan/1111").cancel();
        Poller.waitUntilEquals("New due date canceled", currentValue, dueDatePicker.getTimedValue());
    }

    @Test
    public void customDatePickerShouldShowError_IfWrongDateFormatInputted() {
        // prepare jira
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.DATE_FIELDS, "duedate");
        setDueDateForSelectedIssue("11/Nov/2015");

        // prepare rapid board
        DueDatePicker dueDatePicker = getDetailsSection().getDatesSection().getDueDatePicker();

        // inline edit (click on focus)
        dueDatePicker.assertInlineEditable();

        // wrong date inputting tests
        final List<String> wrongDateFormatInputs = Arrays.asList("Nov/10/2015", "10/15/Nov", "abcdef", "ab/def/ghij");
        // For each malformed input, submitting must show an error, and escape must then close the
        // editor successfully, so the next input starts from a clean state.
        wrongDateFormatInputs.stream().forEach(input -> {
            // Error should be shown when submitting
            dueDatePicker.startInlineEdit().type(input).submitByReturn().waitForError();
            // It should be cancelled successfully
            dueDatePicker.cancelByEscape().waitForSuccess();
        });
    }

    @Test
    public void sprintScopeWarningShouldBeShownRightAfterChangingSprintValueToActiveSprint() {
        // A custom field id is the numeric id from the dataset prefixed with "customfield_".
        final String sprintCustomFieldId = "customfield_" + ActiveSprintDataSet.SPRINT_CUSTOM_FIELD_ID;

        // add sprint field to a Issue Detail View section
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, sprintCustomFieldId);

        // change a issue in backlog to Active Sprint, the warning should be shown
        final SprintPicker sprintPicker = getDetailsSection().getSprintPicker(sprintCustomFieldId);
        // Selecting this sprint for the backlog issue should show the scope warning while the
        // editor is still open; cancel then leaves the issue unchanged.
        sprintPicker.startInlineEdit().select("Sprint 3");
        Poller.waitUntilTrue(sprintPicker.isWarningVisible());
        sprintPicker.cancel();
    }

    @Test
    public void sprintScopeWarningShouldShowWhenStartEditingSprintValueOnIssueInActiveSprint() {
        final String sprintCustomFieldId = "customfield_" + ActiveSprintDataSet.SPRINT_CUSTOM_FIELD_ID;

        // add sprint field to a Issue Detail View section
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, sprintCustomFieldId);

        // start editing the sprint of an issue in the active sprint, the warning should be shown
        final RapidBoardPage rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // The test navigates itself and selects an issue from active sprint 3, because
        // getDetailsSection would pick a backlog issue instead.
        rapidBoard.getScrumPlanMode().getActiveSprint(3L).getIssueByKey(ActiveSprintDataSet.SPRINT_ISSUES[0]).select();

        final DetailsSection detailsSection = getDetailsSectionFromBoard(rapidBoard);
        final SprintPicker sprintPicker = detailsSection.getSprintPicker(sprintCustomFieldId);
        sprintPicker.startInlineEdit();
        // Here the warning must appear from starting the edit alone, before any value is chosen.
        Poller.waitUntilTrue(sprintPicker.isWarningVisible());
        sprintPicker.cancel();
    }

    private void setDueDateForSelectedIssue(String dueDate) {
        saveAFieldFromEditIssueDialog("duedate", dueDate);
    }

    /**
     * The method takes the first unresolved backlog issue from the board, opens that issue's view
     * page and saves the field through its edit dialog. getDetailsSection selects the same first
     * unresolved issue, so the saved value appears there.
     */
    private void saveAFieldFromEditIssueDialog(String fieldId, String fieldValue) {
        final RapidBoardPage rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        GhViewIssuePage ghViewIssuePage = navigator.viewIssue(rapidBoard.getScrumPlanMode().getBacklog().getFirstUnresolvedIssue().getKey());
        EditIssueDialog editIssueDialog = ghViewIssuePage.editIssue();
        editIssueDialog.fill(fieldId, fieldValue);
        editIssueDialog.submit();
    }

    @Test
    public void numberFieldInlineEdit() {
        // A number custom field is created, placed on the default screen and added to the board's
        // detail view.
        final String fieldId = addNewCustomFieldToAdv("float");
        saveAFieldFromEditIssueDialog(fieldId, "1.1");
        ExtendedInlineTextCustomField field = getDetailsSection().getTextCustomField(fieldId);
        Assert.assertThat(field.getValue(), Matchers.equalTo("1.1"));
    	//invalid value entered should be reverted to old value
        field.switchToEdit().fill("xxx").cancel();
        // Cancelling an invalid entry restores the old value.
        Assert.assertThat(field.getValue(), Matchers.equalTo("1.1"));
        // Saving an invalid entry must show an error, and the editor is then cancelled.
        field.switchToEdit().fill("xxx").save().waitForError().cancel();
        //valid value entered should be saved
        field.switchToEdit().fillSaveWait("2.0");
        // The field is fetched again through a fresh board load before its saved value is read.
        field = getDetailsSection().getTextCustomField(fieldId);
        // The saved "2.0" is expected to display as "2".
        Assert.assertThat(field.getValue(), Matchers.equalTo("2"));
    }

    /**
     * The method creates a custom field whose name is the type plus " CF" and whose type key is
     * the system custom field type prefix plus the type. For "float" that gives the name "float
     * CF". It adds the field to the default screen by that name and to the general fields table of
     * the board's detail view, then returns the generated field id.
     */
    private String addNewCustomFieldToAdv(String fieldType) {
        final String fieldName = fieldType + " CF";
        final String fieldId = jira.backdoor().customFields().createCustomField(fieldName, "A custom field of type: " + fieldType,
            "com.atlassian.jira.plugin.system.customfieldtypes:" + fieldType, null);
        jira.backdoor().screensControl().addFieldToScreen("Default Screen", fieldName);
        addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, fieldId);
        return fieldId;
    }

    @Test
    public void singleLineTextFieldInlineEdit() {
        final String fieldId = addNewCustomFieldToAdv("textfield");
        saveAFieldFromEditIssueDialog(fieldId, "aaa");
        ExtendedInlineTextCustomField field = getDetailsSection().getTextCustomField(fieldId);
        Assert.assertThat(field.getValue(), Matchers.equalTo("aaa"));
        field.switchToEdit().fillSaveWait("bbb");
        // The field is fetched again through a fresh board load before its saved value is read.
        field = getDetailsSection().getTextCustomField(fieldId);
        Assert.assertThat(field.getValue(), Matchers.equalTo("bbb"));
    }

    /**
     * Each call reloads the board and reselects the first unresolved backlog issue, so the section
     * it returns reflects any setup or saves made before the call.
     */
    private DetailsSection getDetailsSection() {
        // prepare rapid board, should select the first issue in backlog and open details view
        final RapidBoardPage rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // select the first issue in backlog
        rapidBoard.getScrumPlanMode().getBacklog().getFirstUnresolvedIssue().select();

        return getDetailsSectionFromBoard(rapidBoard);
    }

    private DetailsSection getDetailsSectionFromBoard(RapidBoardPage rapidBoardPage) {
        // The cast assumes the board shows the editable form of the detail view.
        EditableDetailsView detailsView = (EditableDetailsView) rapidBoardPage.getScrumPlanMode().getDetailsView();
        // The test waits for the view to become visible before switching to its details section.
        detailsView.waitUntilVisible();
        return detailsView.goToDetailsSection();
    }

    /**
     * The method opens the board configuration and binds its page object, then adds every given
     * field id to the chosen detail view table in one call.
     */
    private void addFieldsToBoard(IssueDetailViewPane.DetailViewFieldTableId detailViewFieldTableId, String... fieldIds) {
        navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final RapidViewConfigurationPage boardConfigPage = navigator.bind(RapidViewConfigurationPage.class);

        ConfigurationTabs tabs = boardConfigPage.getTabs();
        tabs.getIssueDetailViewPane().addFieldsTable(detailViewFieldTableId, fieldIds);
    }

    /**
     * The version is created through the plan mode versions panel, which has to be expanded before
     * its create dialog can be opened. doWait lets the board settle afterwards.
     */
    private static void createNewVersion(String version) {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // expand the version panel
        rapidBoardPage.getScrumPlanMode().getVersionsPanel().expand();

        CreateVersionDialog createVersionDialog = rapidBoardPage.getScrumPlanMode().getVersionsPanel().openCreateVersionDialog();
        createVersionDialog.typeVersionName(version);
        createVersionDialog.clickCreateVersion();
        rapidBoardPage.doWait();
    }
}
