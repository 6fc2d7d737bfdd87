/*
 * Checks that the editable details view lists an issue's attachments and renders each with the
 * expected type as files are added and removed. Attachments are switched on site-wide for the
 * class, and files are uploaded to FULL-1 through the injected upload client. After each step,
 * viewAttachments reselects the issue on the board and reads the details view's attachments as a
 * map keyed by file name. Because the data is restored only once per class, the counts build on
 * each other: 0, 1, 2, 3, 4, then 3 after one deletion through the page.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient.TestFile;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.AttachmentItem;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.inject.Inject;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static junit.framework.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsMapContaining.hasKey;
import static org.hamcrest.core.Is.is;

@RestoreOnce("test-data.zip")
public class AttachmentRenderingTest extends BaseEditableDetailsViewWebTest {
  @Inject
  private AttachmentUploadClient uploader;

  @Override
  protected void login() {
    jira.quickLoginAsAdmin();
  }

  /**
   * Static and class-level, so attachments are on before any page is opened and stay on for every
   * test; disableAttachment turns them off after the last one.
   */
  @BeforeClass
  public static void prepareAttachemnt() {
    backdoor().attachments().enable();
  }

  @AfterClass
  public static void disableAttachment() {
    backdoor().attachments().disable();
  }

  @Test
  public void testIssueWithAttachments() {
    String issueKey = "FULL-1";

    RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
    Map<String, AttachmentItem> attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Issue should start with no attachments", attachments.size(), is(0));

    uploader.addAttachment(issueKey, TestFile.PDF);
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Did render all the attachments on the issue", attachments.size(), is(1));
    AttachmentItem attachment = attachments.get(TestFile.PDF.fileName);
    assertThat("Did render the PDF attachment", attachment, notNullValue());
    // PDF and TXT both expect the PLAIN type; only the image upload below expects IMAGE, and the
    // ZIP is checked by count alone.
    assertThat("Attachment did render with the correct type", attachment.getType(), is(AttachmentItem.Type.PLAIN));

    uploader.addAttachment(issueKey, TestFile.TXT);
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Did render all the attachments on the issue", attachments.size(), is(2));
    attachment = attachments.get(TestFile.TXT.fileName);
    assertThat("Did render the TXT attachment", attachment, notNullValue());
    assertThat("Attachment did render with the correct type", attachment.getType(), is(AttachmentItem.Type.PLAIN));

    uploader.addAttachment(issueKey, TestFile.IMAGE);
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Did render all the attachments on the issue", attachments.size(), is(3));
    attachment = attachments.get(TestFile.IMAGE.fileName);
    assertThat("Did render the IMAGE attachment", attachment, notNullValue());
    assertThat("Attachment did render with the correct type", attachment.getType(), is(AttachmentItem.Type.IMAGE));

    uploader.addAttachment(issueKey, TestFile.ZIP);
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Did render all the attachments on the issue", attachments.size(), is(4));

    // now look at a different issue with no attachments
    issueKey = "FULL-2";
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Issue has no attachments rendered", attachments.size(), is(0));
    
    issueKey = "FULL-1";
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Issue should still show attachments after re-selecting it", attachments.size(), is(4));

    // Unlike the uploads, deletion goes through the page item, so the following count of 3 checks
    // that the UI action reached the issue.
    deleteAttachment(TestFile.IMAGE.fileName, issueKey, rapidBoardPage);
    attachments = viewAttachments(issueKey, rapidBoardPage);
    assertThat("Expected to see 3 attachments after deleting one", attachments.size(), is(3));
    assertThat("Expected not to see the image attachment", attachments, not(hasKey(TestFile.IMAGE.fileName)));
  }

  private void deleteAttachment(String attachmentNameToDelete, String issueKey, RapidBoardPage rapidBoardPage) {
    // Re-reads the list so the item clicked belongs to the current details view; a missing name
    // fails the assertion instead of throwing on null.
    Map<String, AttachmentItem> attachments = viewAttachments(issueKey, rapidBoardPage);
    AttachmentItem attachmentItem = attachments.get(attachmentNameToDelete);
    assertThat(attachmentItem, notNullValue());
    attachmentItem.delete();
  }

  /**
   * The test relies on reselecting the issue after each upload to make the details view show the
   * new file. The three asserts fail fast if the click landed on another issue or the view did not
   * open.
   */
  private Map<String, AttachmentItem> viewAttachments(String issueKey, RapidBoardPage rapidBoardPage) {
    Pool rapidList = rapidBoardPage.getWorkMode().getPool();
    WorkIssue issue = rapidList.getIssueByKey(issueKey);
    issue.select();
    assertTrue("Issue should be selected", issue.isSelected());
    assertTrue("Details view should be displayed", rapidBoardPage.getWorkMode().isDetailsView());
    assertThat("Did not select the issue we wanted to select", issueKey, is(issue.getKey()));
    EditableDetailsView detailsView = (EditableDetailsView) rapidBoardPage.getWorkMode().getDetailsView();
    // Waiting for visibility before reading keeps the map from being taken from a half-loaded
    // view.
    detailsView.waitUntilVisible();
    return detailsView.getAttachments();
  }

}
