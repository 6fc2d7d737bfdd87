/*
 * Browser tests of the editable issue detail view opened from a scrum board's plan mode, run as an
 * admin. Each test starts from prepare, which opens the board, finds the shared issue in the
 * backlog and sets the visible detail fields to a fixed list through configureVisibleFields. Tests
 * then select the issue with reloadDetailsView, edit or inspect a section in the page, and assert
 * the result, sometimes after changing data over REST and reloading. setupBoard is also used
 * mid-test to reload the board page so that server-side changes show up.
 */
package it.com.tormevex.greenhopper.editable.fieldview;

import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentItem;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentsOptionsDropdown;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.CommentsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.IssueLink;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.IssueLinksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.SubTasksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.AssigneePicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.PriorityPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.dialog.jira.SubTaskDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

/**
 * Test for the editable detail issue dialog in Plan Mode.
 */
@Category(OnDemandAcceptanceTest.class)
@Ignore("JDEV-38214")
public class EditableFieldViewPlanModeODAcceptanceTest extends AbstractInlineEditableFieldODAcceptanceTest
{
    /**
     * These page objects are refreshed by setupBoard. backlogIssue is the shared issue from the
     * base class setup, as found in the backlog.
     */
    private ScrumPlanModePage planModePage;
    private RapidBoardPage board;
    private BacklogIssue backlogIssue;

    /**
     * This overrides the base prepare without calling it, so the pointer move there does not run.
     * The field list decides both which fields show and the order that testEditableFieldOrder
     * checks; issuelinks is in the list so the links section can appear.
     */
    @Override
    @Before
    @LoginAs(admin = true)
    public void prepare()
    {
        setupBoard();

        //Configure fields to be displayed
        List<String> fieldIds = Lists.newArrayList("priority", "versions", "environment", "duedate", "created", "reporter", "assignee", "issuelinks");
        configureVisibleFields(fieldIds);
    }

    @Test
    public void testEditableFieldOrder()
    {
        EditableDetailsView detailsView = reloadDetailsView();
        detailsView.goToDetailsSection().waitUntilVisible();

        // Priority, versions and environment appear in the main details section, while dates and
        // people are read from their own subsections. Each group is expected to keep the relative
        // order of the configured list.
        List<String> detailFields = detailsView.getDetailsSection().getAllFieldIds();
        assertThat("Details fields are in correct order", detailFields, contains("priority", "versions", "environment"));

        List<String> dateFields = detailsView.getDetailsSection().getDatesSection().getAllFieldIds();
        assertThat("Date fields are in correct order", dateFields, contains("duedate", "created"));

        List<String> peopleFields = detailsView.getDetailsSection().getPeopleSection().getAllFieldIds();
        assertThat("People fields are in correct order", peopleFields, contains("reporter", "assignee"));
    }

    @Test
    public void testDetailsViewEditableFields()
    {
        assertNotNull(backlogIssue);
        EditableDetailsView detailsView = reloadDetailsView();

        // Summary
        assertThat("Summary is 'summary'", detailsView.getSummaryField().getDisplayedText(), is("summary"));

        // The summary is saved with the Return key. The description below is saved with submit,
        // followed by a separate waitForSuccess call.
        detailsView.getSummaryField()
                .startInlineEdit()
                .clear()
                .type("new summary")
                .submitByReturn()
                .waitForSuccess();

        assertThat("Summary is updated", detailsView.getSummaryField().getDisplayedText(), is("new summary"));

        // Description
        detailsView.getDescriptionField()
                .startInlineEdit()
                .clear()
                .type("Description")
                .submit();
        detailsView.getDescriptionField().waitForSuccess();

        assertThat("Description is updated", detailsView.getDescriptionField().getDisplayedText(), is("Description"));

        // Edit Details Fields fields
        DetailsSection detailsSection = detailsView.goToDetailsSection();

        // Assignee Picker
        AssigneePicker assigneePicker = detailsSection.getPeopleSection().getAssigneePicker();
        // Typing one letter opens the suggestions. The test waits until the list is open before
        // picking the admin user by its displayed label.
        assigneePicker.startInlineEdit().type("a");
        Poller.waitUntilTrue("Expected suggestion presents", assigneePicker.isSuggestionsOpen());
        assigneePicker.select("Admin Instrator [Administrator]").submit();
        assigneePicker.waitForSuccess();

        assertThat("Assignee is updated", assigneePicker.getValue(), containsString("Administrator"));
        // Priority Picker
        PriorityPicker priorityPicker = detailsSection.getPriorityPicker();

        // Typing "Cr" narrows the suggestions so that Critical can be selected, then the choice is
        // saved with Return.
        priorityPicker.startInlineEdit().type("Cr");
        Poller.waitUntilTrue("Suggestion should be opened", priorityPicker.isSuggestionsOpen());
        priorityPicker.select("Critical").submitByReturn().waitForSuccess();
        assertThat("Priority is updated", priorityPicker.getValue(), is("Critical"));

        // Add Comment section
        CommentsSection commentsSection = detailsView.goToCommentsSection();
        commentsSection.openCommentField().getAddCommentModule().typeIntoCommentField("Comment").submitComment();

        // The section is fetched again after the comment is submitted, so the check reads the
        // updated comment list.
        commentsSection = detailsView.goToCommentsSection();
        commentsSection.assertHasCommentsInOrder("Comment");
    }

    @Test
    public void testEditIssueLinkInDetailsView()
    {
        // A second issue is created in the same project and linked to the shared issue with
        // createIssueLink, with the new issue on the outward side.
        IssueCreateResponse linkIssue = clientUtils.createIssue("Bug", createdProjectAndBoard.project.key, "Issue to be linked");
        createIssueLink(linkIssue.key(), createdIssue.key());

        EditableDetailsView detailsView = reloadDetailsView();

        IssueLinksSection issueLinksSection = detailsView.goToIssueLinksSection();
        issueLinksSection.ensureInTheViewPort();

        List<IssueLink> issueLinks = issueLinksSection.getIssueLinks();
        assertThat("Issue Links shows 1 link", issueLinks, IsCollectionWithSize.hasSize(1));

        // Deleting the only link leaves none, so the whole links section is expected to disappear.
        issueLinks.get(0).delete();

        detailsView = planModePage.getDetailsView();
        Poller.waitUntilFalse("Issue link section displayed", detailsView.isIssueLinksSectionDisplayedCondition());

        // The board has not been reloaded yet, so the linked issue is still missing from the
        // backlog. setupBoard below reloads the page, after which it must be there.
        assertThat("Linked issue is not on board as it hasn't been refreshed", planModePage.getBacklog().getIssues(), not(hasItem(hasProperty("key", equalTo(linkIssue.key())))));

        setupBoard();

        assertThat("Linked issue is on board after refresh", planModePage.getBacklog().getIssues(), hasItem(hasProperty("key", equalTo(linkIssue.key()))));
    }

    @Test
    public void testAddAttachmentToIssue()
    {
        final EditableDetailsView detailsView = reloadDetailsView();
        // Files are uploaded over REST rather than through the page, so the view is reloaded to
        // show them. Three uploads give the expected count of 3.
        assertThat("Issue starts with no attachments", detailsView.getAttachments().size(), is(0));
        attachmentUploadClient.addAttachment(backlogIssue.getKey(), AttachmentUploadClient.TestFile.ZIP);
        attachmentUploadClient.addAttachment(backlogIssue.getKey(), AttachmentUploadClient.TestFile.PDF);
        attachmentUploadClient.addAttachment(backlogIssue.getKey(), AttachmentUploadClient.TestFile.IMAGE);

        EditableDetailsView reloadedDetailsView = reloadDetailsView();

        AttachmentsOptionsDropdown optionsDropdown = reloadedDetailsView.goToAttachmentSection().openAttachmentsDropdown();
        // List mode is used for the exact count; thumbnail mode is then checked only for being
        // non-empty.
        optionsDropdown.selectAttachmentsOption(AttachmentsOptionsDropdown.AttachmentsOption.VIEW_MODE_LIST);
        Poller.waitUntilTrue("Attachments are in list view mode", reloadedDetailsView.getAttachmentSection().isInListViewMode());

        Map<String, AttachmentItem> attachments = reloadedDetailsView.waitForAttachments();
        assertThat("Issue has three rendered attachment", attachments.size(), is(3));

        optionsDropdown = reloadedDetailsView.goToAttachmentSection().openAttachmentsDropdown();
        optionsDropdown.selectAttachmentsOption(AttachmentsOptionsDropdown.AttachmentsOption.VIEW_MODE_THUMBNAILS);
        Poller.waitUntilTrue("Attachments are in thumbnail view mode", reloadedDetailsView.getAttachmentSection().isInThumbnailViewMode());

        assertFalse("Expected to see a non-empty list of attachment items.", reloadedDetailsView.waitForAttachments().isEmpty());
    }

    @Test
    public void testSubTasksSection()
    {
        EditableDetailsView detailsView = reloadDetailsView();
        SubTasksSection subTasksSection = detailsView.goToSubTasksSection();
        subTasksSection.ensureInTheViewPort();

        String subtaskSummary = "This is a sub-task!";
        List<SubTasksSection.SubTask> subTasks = subTasksSection.getSubTasks();

        assertThat("Issue starts with no subtasks", subTasks, IsCollectionWithSize.hasSize(0));

        subTasksSection.selectCreateSubTask();
        SubTaskDialog subTaskDialog = board.getJiraDialogs().getSubTaskDialog();

        subTaskDialog.setSummary(subtaskSummary);
        subTaskDialog.submit();

        // The success message text says the sub-task is not currently visible, and the message is
        // dismissed before the section is read again.
        globalMessageHandler.waitForSuccessMessageAndDismiss("has been created but is not currently visible.");

        planModePage.getDetailsView();
        subTasksSection = detailsView.goToSubTasksSection();
        // The list is read only after the section reports a sub-task, so the size check sees the
        // new one.
        Poller.waitUntilTrue(subTasksSection.waitForHasSubTask());

        subTasks = subTasksSection.getSubTasks();

        assertThat("Issue has one subtask", subTasks, IsCollectionWithSize.hasSize(1));
        assertThat("Issue has newly created subtask with correct summary", subTasks.get(0).getIssueSummary(), is(subtaskSummary));
    }

    /**
     * Links two issues with the link type named Blocks: fromIssueKey is the outward issue and
     * toIssueKey the inward one.
     */
    private void createIssueLink(final String fromIssueKey, final String toIssueKey)
    {
        final LinkRequest linkRequest = new LinkRequest().type(ResourceRef.withName("Blocks"))
                .inwardIssue(ResourceRef.withKey(toIssueKey))
                .outwardIssue(ResourceRef.withKey(fromIssueKey));
        linkIssueClient.linkIssues(linkRequest);
    }

    /**
     * Opens the board, switches to plan mode and looks up the shared issue by key. Both prepare
     * and testEditIssueLinkInDetailsView call it, the latter to get a fresh backlog.
     */
    private void setupBoard()
    {
        board = navigator.gotoRapidBoard(createdProjectAndBoard.rapidView.id.longValue());

        planModePage = board.getScrumPlanMode();
        backlogIssue = planModePage.getIssue(createdIssue.key());
    }

    /**
     * setupBoard must have run first so that backlogIssue is set. Selecting the issue opens its
     * detail view, which is asserted non-null.
     */
    private EditableDetailsView reloadDetailsView()
    {
        backlogIssue.select();
        final EditableDetailsView detailsView = planModePage.getDetailsView();
        assertNotNull(detailsView);
        return detailsView;
    }
}
