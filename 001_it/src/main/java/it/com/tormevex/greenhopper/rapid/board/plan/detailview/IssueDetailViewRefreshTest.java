/*
 * Browser tests check that the editable issue detail view on a scrum board keeps in-progress edits
 * and saves them correctly while other fields or sections refresh around them. Each test sets
 * which fields the board shows, opens the detail view for an issue and drives the inline editors
 * through page objects. It then checks the value shown in the view and the issue as read back from
 * the server through the backdoor helpers at the bottom. Many tests start an edit on one field and
 * open another before waiting for the first save, so the order of calls is part of what is tested.
 */
package it.com.tormevex.greenhopper.rapid.board.plan.detailview;

import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentItem;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentsOptionsDropdown;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.CommentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DatesSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.NumberCustomField;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.PeopleSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.TimeTrackingSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment.AddCommentModule;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.AssigneePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.DueDatePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EstimatePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.PriorityPicker;
import com.atlassian.webdriver.greenhopper.dialog.jira.SubTaskDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Test;

/**
 * The data set named here supplies the issues and the board that the starting values asserted
 * below come from, such as priority Major and no assignee.
 */
@Restore("active-sprint-data.zip")
public class IssueDetailViewRefreshTest extends AbstractIssueDetailsFieldViewTest
{
    /**
     * Custom field id used in two places: in the board's visible-field list and as the key when
     * reading the raw value back from the issue.
     */
    private static final String BUSINESS_VALUE = "customfield_10003";
    /**
     * The picker selects this name, and assertIssueAssigneeIs compares it against the assignee's
     * display name, so the check holds only while that display name equals this string.
     */
    public static final String ADMIN = "admin";

    /**
     * Changes which fields the board uses for estimation before some tests open the view.
     */
    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    /**
     * Adds an attachment to the issue outside the browser, so the view must be reloaded before the
     * attachment shows.
     */
    @Inject
    private AttachmentUploadClient uploader;

    /**
     * Waits for the message shown after a subtask is created through the dialog.
     */
    @Inject
    private GlobalMessageHandler globalMessageHandler;

    /**
     * Closes flags that appear during the attachment and subtask steps, so that later clicks are
     * not blocked.
     */
    @Inject
    private AUIFlags flags;

    /**
     * Interleaves edits of assignee, priority and due date. Each save must land on the server and
     * show in the view without undoing another edit that is still open.
     */
    @Test
    public void testChainEditingFields()
    {
        configureVisibleFields(Lists.newArrayList("priority", "assignee", "duedate"));

        EditableDetailsView detailsView = getDetailsView();
        DetailsSection detailsSection = detailsView.goToDetailsSection();
        String issueKey = detailsView.getIssueKey();

        // Baseline read from the server before any edit, so a later match cannot come from stale
        // data.
        assertIssuePriorityIs(issueKey, "Major");
        assertIssueAssigneeIs(issueKey, null);
        assertIssueDueDateIs(issueKey, null);

        PeopleSection peopleSection = detailsSection.getPeopleSection();

        // The assignee selection is left pending while the priority editor opens. Both editors are
        // active at the same time.
        AssigneePicker assigneePicker = peopleSection.getAssigneePicker().startInlineEdit();
        assigneePicker.select(ADMIN);

        PriorityPicker priorityPicker = detailsSection.getPriorityPicker().startInlineEdit();
        priorityPicker.select("Critical");

        // Execute concurrent updates
        assigneePicker.waitForSuccess();
        // The picker is fetched again after the save so its value is read from the field as it is
        // now rendered.
        assigneePicker = peopleSection.getAssigneePicker();

        assertIssueAssigneeIs(issueKey, ADMIN);
        MatcherAssert.assertThat(assigneePicker.getValue(), Is.is(ADMIN));

        DatesSection datesSection = detailsSection.getDatesSection();

        // The due date is typed while the priority save is still outstanding, and the priority
        // save is awaited only afterwards.
        DueDatePicker dueDatePicker = datesSection.getDueDatePicker();
        dueDatePicker.startInlineEdit();
        dueDatePicker.type("1/Jan/2000");
        priorityPicker.waitForSuccess();
        priorityPicker = detailsSection.getPriorityPicker();

        assertIssuePriorityIs(issueKey, "Critical");
        MatcherAssert.assertThat(priorityPicker.getValue(), Is.is("Critical"));

        // The priority editor is reopened before the due date save completes. The due date refresh
        // must leave this open editor intact for the submit below.
        priorityPicker = detailsSection.getPriorityPicker().startInlineEdit();

        // Execute more concurrent updates
        dueDatePicker.waitForSuccess();
        dueDatePicker = datesSection.getDueDatePicker();

        // The typed date 1/Jan/2000 shows in the view with a two-digit year, while the server
        // returns 2000-01-01.
        MatcherAssert.assertThat(dueDatePicker.getValue(), Is.is("01/Jan/00"));
        assertIssueDueDateIs(issueKey, "2000-01-01");

        // Saved only after the due date refresh, which shows the reopened editor survived that
        // refresh.
        priorityPicker.select("Minor").submitByReturn();

        priorityPicker.waitForSuccess();
        priorityPicker = detailsSection.getPriorityPicker();
        assertIssuePriorityIs(issueKey, "Minor");
        MatcherAssert.assertThat(priorityPicker.getValue(), Is.is("Minor"));
    }

    /**
     * Starts a priority edit, removes priority from the board's visible fields, then submits. The
     * value must still reach the issue, and the field must disappear from the view.
     */
    @Test
    public void testSavingFieldThatIsRemovedFromConfiguration()
    {
        //make issue type, priority, assignee and due date visible on the issue details view
        configureVisibleFields(Lists.newArrayList("issuetype", "priority", "assignee", "duedate"));

        EditableDetailsView detailsView = getDetailsView();
        DetailsSection detailsSection = detailsView.goToDetailsSection();
        String issueKey = detailsView.getIssueKey();

        assertIssuePriorityIs(issueKey, "Major");

        PriorityPicker priorityPicker = detailsSection.getPriorityPicker().startInlineEdit();
        priorityPicker.select("Critical");

        // Make priority no longer visible
        configureVisibleFields(Lists.newArrayList("issuetype", "assignee", "duedate"));

        // Submitted after the configuration change, so the save runs for a field the board no
        // longer shows.
        priorityPicker.submitByReturn().waitForSuccess();

        assertIssuePriorityIs(issueKey, "Critical");

        // Re-entering the details section picks up the new configuration. Matchers.contains needs
        // exactly the listed ids in order, so any leftover priority field fails the check.
        detailsSection = detailsView.goToDetailsSection();
        MatcherAssert.assertThat("Expected priority field not to display, yet issue type should still display.",
                detailsSection.getAllFieldIds(), Matchers.contains("issuetype"));

        // Assignee and due date are checked in their own sections because the details section list
        // holds only issue type.
        PeopleSection peopleSection = detailsSection.getPeopleSection();
        MatcherAssert.assertThat("Expected assignee field to display.",
                peopleSection.getAllFieldIds(), Matchers.contains("assignee"));

        DatesSection datesSection = detailsSection.getDatesSection();
        MatcherAssert.assertThat("Expected due date field to display.",
                datesSection.getAllFieldIds(), Matchers.contains("duedate"));
    }

    /**
     * Leaves one field in a failed save state while another field is saved. The failed field must
     * keep its error until it is corrected and saved.
     */
    @Test
    public void testSavingFieldDuringDirtyEditOfOtherField()
    {
        //make priority and business value visible on the issue details view
        configureVisibleFields(Lists.newArrayList("priority", BUSINESS_VALUE));

        // Puts Business Value on the screen before the view loads, so the field can be edited
        // inline.
        backdoor().screens().addFieldToScreen("Default Screen", "Business Value");

        // Uses the first backlog story rather than the issue getDetailsView picks by default.
        String issueKey = ActiveSprintDataSet.BACKLOG_STORIES[0];
        EditableDetailsView detailsView = getDetailsView(issueKey);
        DetailsSection detailsSection = detailsView.goToDetailsSection();

        assertIssuePriorityIs(issueKey, "Major");
        // Null here means the custom field has no value yet.
        assertIssueCustomFieldIs(issueKey, BUSINESS_VALUE, null);

        NumberCustomField businessValue = detailsSection.getNumberCustomField(BUSINESS_VALUE);
        businessValue.startInlineEdit();
        // A non-numeric value, so the save is expected to fail and leave the editor showing an
        // error.
        businessValue.setValue("foo");
        businessValue.submit();

        businessValue.waitForError();

        // Priority is saved while Business Value is still in its error state.
        PriorityPicker priorityPicker = detailsSection.getPriorityPicker().startInlineEdit();
        priorityPicker.select("Critical");
        priorityPicker.submitByReturn().waitForSuccess();
        assertIssuePriorityIs(issueKey, "Critical");
        MatcherAssert.assertThat(priorityPicker.getValue(), Is.is("Critical"));

        // The error must still be there after the priority refresh, so the failed edit was not
        // discarded.
        businessValue.waitForError();

        businessValue.setValue("100");
        businessValue.submit();
        businessValue.waitForSuccess();
        // The raw REST value of a number field is compared as 100.0, while the view shows "100".
        assertIssueCustomFieldIs(issueKey, BUSINESS_VALUE, 100.0);
        MatcherAssert.assertThat(businessValue.getValue(), Is.is("100"));
    }

    /**
     * Moves the estimates into the Time Tracking section and edits the original and remaining
     * estimates while other editors are open.
     */
    @Test
    public void testEditingTimeTrackingFields()
    {
        //set original estimate and remaining estimate field be displayed in Time Tracking section instead of details
        rapidViewConfigClient.putEstimationConfig(getBoardId(), "field", "timeoriginalestimate", "field", "timeestimate");
        //make priority visible on the issue details view
        configureVisibleFields(Lists.newArrayList("priority"));

        EditableDetailsView detailsView = getDetailsView();
        DetailsSection detailsSection = detailsView.goToDetailsSection();
        String issueKey = detailsView.getIssueKey();

        assertIssuePriorityIs(issueKey, "Major");

        TimeTrackingSection timeTrackingSection = detailsView.getTimeTrackingSection();
        // Typed but not submitted. waitForSuccess below relies on the save finishing once the
        // priority editor has been opened.
        EstimatePicker remainingEstimateField = timeTrackingSection.getRemainingEstimateField().startInlineEdit().type("3w");
        PriorityPicker priorityPicker = detailsSection.getPriorityPicker().startInlineEdit();
        priorityPicker.select("Critical");
        remainingEstimateField.waitForSuccess();
        MatcherAssert.assertThat(remainingEstimateField.getValue(), Is.is("3w"));

        EstimatePicker originalEstimateField = timeTrackingSection.getOriginalEstimateField().startInlineEdit().type("2w");
        // Reopening the remaining estimate must show the saved 3w, not an empty or stale value.
        remainingEstimateField.startInlineEdit();
        MatcherAssert.assertThat("Value in edit mode should be correct", remainingEstimateField.getValue(), Is.is("3w"));
        remainingEstimateField.type("5d");

        // Opening the original estimate editor is what lets the pending 5d save complete, and that
        // save is awaited on the next line.
        originalEstimateField.startInlineEdit();
        remainingEstimateField.waitForSuccess();
        MatcherAssert.assertThat("Value in edit mode should be correct", originalEstimateField.getValue(), Is.is("2w"));
        originalEstimateField.type("1m").submitByReturn().waitForSuccess();

        // The test expects 1w rather than the 5d typed. After the original estimate is saved as
        // 1m, the view shows the remaining value returned from the server.
        MatcherAssert.assertThat(remainingEstimateField.getValue(), Is.is("1w"));
        MatcherAssert.assertThat(originalEstimateField.getValue(), Is.is("1m"));
    }

    /**
     * Same pattern as the time tracking test, but the story point field customfield_10002 replaces
     * the original estimate.
     */
    @Test
    public void testEditingEstimateFields()
    {
        //set the story point estimate field to be displayed in Time Tracking section instead of details
        rapidViewConfigClient.putEstimationConfig(getBoardId(), "field", "customfield_10002", "field", "timeestimate");
        //make priority visible on the issue details view
        configureVisibleFields(Lists.newArrayList("priority"));

        EditableDetailsView detailsView = getDetailsView(ActiveSprintDataSet.BACKLOG_STORIES[0]);
        detailsView.goToDetailsSection();
        TimeTrackingSection timeTrackingSection = detailsView.getTimeTrackingSection();

        EstimatePicker remainingEstimateField = timeTrackingSection.getRemainingEstimateField().startInlineEdit().type("2w");
        // Typing 50 into story points opens a second editor while the remaining estimate save is
        // still pending.
        EstimatePicker storyPointField = timeTrackingSection.getEstimateField("customfield_10002").startInlineEdit().type("50");

        remainingEstimateField.waitForSuccess();
        MatcherAssert.assertThat(remainingEstimateField.getValue(), Is.is("2w"));

        remainingEstimateField.startInlineEdit();
        MatcherAssert.assertThat("Value in edit mode should be correct", remainingEstimateField.getValue(), Is.is("2w"));
        remainingEstimateField.type("5d");

        storyPointField.startInlineEdit();
        remainingEstimateField.waitForSuccess();

        MatcherAssert.assertThat("Value in edit mode should be correct", storyPointField.getValue(), Is.is("50"));
        storyPointField.type("10").submitByReturn().waitForSuccess();

        // As in the time tracking test, the remaining estimate reads 1w after the story point
        // save, not the 5d typed.
        MatcherAssert.assertThat(remainingEstimateField.getValue(), Is.is("1w"));
        MatcherAssert.assertThat(storyPointField.getValue(), Is.is("10"));
    }

    /**
     * Types a comment without submitting it, then runs several actions that refresh other parts of
     * the view. After each action the draft must still be open and no comment may be created,
     * until it is submitted at the end.
     */
    @EnableAUIFlags
    @Test
    public void testRefreshSingleSection()
    {
        //set the story point estimate field to be displayed in Time Tracking section instead of details
        rapidViewConfigClient.putEstimationConfig(getBoardId(), "field", "customfield_10002", "field", "timeestimate");
        //make priority and assignee visible on the issue details view
        configureVisibleFields(Lists.newArrayList("priority", "assignee"));

        // Attachments are switched on for this test, and the last line switches them off again.
        backdoor().attachments().enable();
        EditableDetailsView detailsView = getDetailsView(ActiveSprintDataSet.BACKLOG_STORIES[0]);
        uploader.addAttachment(ActiveSprintDataSet.BACKLOG_STORIES[0], AttachmentUploadClient.TestFile.PDF);
        // reload the view so the uploaded attachment is shown
        detailsView = getDetailsView(ActiveSprintDataSet.BACKLOG_STORIES[0]);
        detailsView.waitUntilVisible();
        // Flags raised by the upload could cover the sections clicked next.
        flags.closeAllFlags();

        AttachmentsSection attachmentsSection = detailsView.goToAttachmentSection();
        MatcherAssert.assertThat("Attachment has been uploaded", attachmentsSection.getAttachments().size(), Is.is(1));

        CommentsSection commentsSection = detailsView.goToCommentsSection();

        String commentText = "Hello, I'm about to be created";
        // The draft text stays unsubmitted until near the end. Each check below expects zero
        // comments and a visible comment field.
        AddCommentModule addCommentModule = commentsSection.openCommentField().getAddCommentModule();
        addCommentModule.typeIntoCommentField(commentText);

        detailsView.goToDetailsSection();
        TimeTrackingSection timeTrackingSection = detailsView.getTimeTrackingSection();
        // Submitted without waiting, so the comments check runs while the header field refresh may
        // still be in progress.
        timeTrackingSection.getRemainingEstimateField().startInlineEdit().type("2w").submitByReturn();
        detailsView.goToCommentsSection();
        assertThatNewCommentHasNotBeenAddedYetAfter("saving a header field", commentsSection, addCommentModule);

        attachmentsSection = detailsView.goToAttachmentSection();
        // Attachments are looked up by file name, here the PDF uploaded above.
        AttachmentItem toDelete = attachmentsSection.getAttachments().get(AttachmentUploadClient.TestFile.PDF.fileName);
        toDelete.delete();
        detailsView.goToCommentsSection();
        assertThatNewCommentHasNotBeenAddedYetAfter("deleting an attachment", commentsSection, addCommentModule);
        detailsView.goToAttachmentSection();
        attachmentsSection.openAttachmentsDropdown()
                .selectAttachmentsOption(AttachmentsOptionsDropdown.AttachmentsOption.VIEW_MODE_LIST);

        detailsView.goToCommentsSection();
        assertThatNewCommentHasNotBeenAddedYetAfter("switching attachment view mode", commentsSection, addCommentModule);

        // Opening the dialog raises flags, which are closed before the helper binds to the dialog.
        detailsView.goToSubTasksSection().selectCreateSubTask();
        flags.closeAllFlags();
        createNewSubtaskAndWaitUntilSuccessful();

        detailsView.goToCommentsSection();
        assertThatNewCommentHasNotBeenAddedYetAfter("creating a new subtask", commentsSection, addCommentModule);

        AssigneePicker assigneePicker = detailsView.goToDetailsSection().getPeopleSection().getAssigneePicker();
        // The assign-to-me link is expected before the click and gone after it, which shows the
        // people section was refreshed.
        assigneePicker.assertAssigneToMeLinkPresent();
        assigneePicker.assignToMe();
        assigneePicker.assertAssigneToMeLinkNotPresent();

        detailsView.goToCommentsSection();
        assertThatNewCommentHasNotBeenAddedYetAfter("assign issue", commentsSection, addCommentModule);

        // The first submit of the draft. Exactly one comment with the typed text must then appear.
        addCommentModule.submitComment();
        detailsView.goToCommentsSection();
        commentsSection = detailsView.getCommentsSection();
        commentsSection.assertHasCommentsInOrder(commentText);

        backdoor().attachments().disable();
    }

    /**
     * Both checks must hold after each action: no comment has been created, and the add-comment
     * field is still visible with its draft.
     */
    private void assertThatNewCommentHasNotBeenAddedYetAfter(String priorAction, CommentsSection commentsSection, AddCommentModule addCommentModule)
    {
        MatcherAssert.assertThat("Comment is not created yet after " + priorAction, commentsSection.getAllComments().size(), Is.is(0));
        MatcherAssert.assertThat("Add comment is still there after " + priorAction, addCommentModule.getCommentField().isVisible(), Is.is(true));
    }

    private void createNewSubtaskAndWaitUntilSuccessful()
    {
        // The subtask dialog is reached through the rapid board page bound from the current
        // browser state, not through the detail view object.
        RapidBoardPage rapidBoard = navigator.bind(RapidBoardPage.class);
        SubTaskDialog subTaskDialog = rapidBoard.getJiraDialogs().getSubTaskDialog();
        subTaskDialog.setSummary("This is newly created subtask");
        subTaskDialog.submit();

        // Waits for a message containing this text, which says the new subtask is not visible on
        // the board, and then dismisses it.
        globalMessageHandler.waitForSuccessMessageAndDismiss("has been created but is not currently visible.");
    }

    private void assertIssueDueDateIs(String issueKey, String date)
    {
        Issue issue = backdoor().issues().getIssue(issueKey);
        // Due date is compared as the server's string, for example 2000-01-01, or null when no due
        // date is set.
        MatcherAssert.assertThat(issue.fields.duedate, Is.is(date));
    }

    private void assertIssueAssigneeIs(String issueKey, String username)
    {
        Issue issue = backdoor().issues().getIssue(issueKey);
        // An unassigned issue has no assignee object, so null is compared. Otherwise the display
        // name is compared, not a user key.
        String actual = issue.fields.assignee != null ? issue.fields.assignee.displayName : null;
        MatcherAssert.assertThat(actual, Is.is(username));
    }

    private void assertIssuePriorityIs(String issueKey, String priority)
    {
        Issue issue = backdoor().issues().getIssue(issueKey);
        // Reads the priority name from the server, so the check does not depend on what the view
        // shows.
        MatcherAssert.assertThat(issue.fields.priority.name(), Is.is(priority));
    }

    private void assertIssueCustomFieldIs(String issueKey, String customFieldId, Object value)
    {
        Issue issue = backdoor().issues().getIssue(issueKey);
        // Compares the raw field value with Is.is, which uses equals. A number field must
        // therefore be given as a Double such as 100.0, because an Integer 100 would not match.
        MatcherAssert.assertThat(issue.fields.get(customFieldId), Is.is(value));
    }

    @Override
    protected long getBoardId()
    {
        // The scrum board from the restored data. The estimation configuration calls in the tests
        // above use this id.
        return ActiveSprintDataSet.RapidViews.SCRUM.id;
    }
}
