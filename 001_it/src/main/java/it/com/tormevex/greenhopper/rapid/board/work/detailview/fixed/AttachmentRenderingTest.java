/*
 * Browser test that the fixed, non-editable details view on the work board lists an issue's
 * attachments with the right type. prepare logs in as admin, turns attachments on and switches the
 * site to the fixed view. The test then uploads four files to FULL-1 one at a time through a REST
 * client. After each upload, viewAttachments selects the issue again and returns a map of rendered
 * items keyed by file name, which the test checks. It ends by checking the zip's listed contents,
 * that FULL-2 shows none, and that FULL-1 still shows four after switching back.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.fixed;

import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.AttachmentItem;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class AttachmentRenderingTest extends AbstractGreenHopperWebTest
{

    // Adds test files to an issue without using the board. A new file is only checked after
    // viewAttachments selects the issue again.
    @Inject
    private AttachmentUploadClient uploader;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();

        jira.quickLoginAsAdmin();

        // Attachments need to be on
        backdoor().attachments().enable();

        // Make sure we use the old details view
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void testIssueWithAttachments()
    {
        final String issueKey = "FULL-1";
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(DefaultDataSet.RapidViews.ALL.id);
        Map<String, AttachmentItem> attachments = viewAttachments("FULL-1", rapidBoardPage);

        // FULL-1 starts with no attachments, so after each upload the count equals the number of
        // uploads so far: 1, then 2, 3 and 4.
        MatcherAssert.assertThat("Issue should start with no attachments", attachments.size(), Is.is(0));

        uploader.addAttachment("FULL-1", AttachmentUploadClient.TestFile.PDF);

        attachments = viewAttachments("FULL-1", rapidBoardPage);
        MatcherAssert.assertThat("Did not render all the attachments on the issue", attachments.size(), Is.is(1));
        // Items are looked up by the test file's name, so a missing entry shows as null rather
        // than as a wrong count.
        AttachmentItem attachment = attachments.get(AttachmentUploadClient.TestFile.PDF.fileName);
        MatcherAssert.assertThat("Did not render the PDF attachment", attachment, Matchers.notNullValue());
        // The PDF and the TXT below both render as PLAIN. Only the image and the zip get their own
        // types, IMAGE and ZIP.
        MatcherAssert.assertThat("Attachment did not render with the correct type", attachment.getType(), Is.is(AttachmentItem.Type.PLAIN));

        uploader.addAttachment("FULL-1", AttachmentUploadClient.TestFile.TXT);
        attachments = viewAttachments("FULL-1", rapidBoardPage);
        MatcherAssert.assertThat("Did not render all the attachments on the issue", attachments.size(), Is.is(2));
        attachment = attachments.get(AttachmentUploadClient.TestFile.TXT.fileName);
        MatcherAssert.assertThat("Did not render the TXT attachment", attachment, Matchers.notNullValue());
        MatcherAssert.assertThat("Attachment did not render with the correct type", attachment.getType(), Is.is(AttachmentItem.Type.PLAIN));

        uploader.addAttachment("FULL-1", AttachmentUploadClient.TestFile.IMAGE);
        attachments = viewAttachments("FULL-1", rapidBoardPage);
        MatcherAssert.assertThat("Did not render all the attachments on the issue", attachments.size(), Is.is(3));
        attachment = attachments.get(AttachmentUploadClient.TestFile.IMAGE.fileName);
        MatcherAssert.assertThat("Did not render the IMAGE attachment", attachment, Matchers.notNullValue());
        MatcherAssert.assertThat("Attachment did not render with the correct type", attachment.getType(), Is.is(AttachmentItem.Type.IMAGE));

        uploader.addAttachment("FULL-1", AttachmentUploadClient.TestFile.ZIP);
        attachments = viewAttachments("FULL-1", rapidBoardPage);
        MatcherAssert.assertThat("Did not render all the attachments on the issue", attachments.size(), Is.is(4));
        attachment = attachments.get(AttachmentUploadClient.TestFile.ZIP.fileName);
        MatcherAssert.assertThat("Did not render the ZIP attachment", attachment, Matchers.notNullValue());
        MatcherAssert.assertThat("Attachment did not render with the correct type", attachment.getType(), Is.is(AttachmentItem.Type.ZIP));

        // Test we render the zip contents below a zip file.
        Map<String, AttachmentItem> zipChildren = attachment.getChildren();
        // The zip's children map must hold exactly three entries. The checks below require them to
        // be keyed by the IMAGE, TXT and PDF test file names.
        MatcherAssert.assertThat("Zip attachment did not render all children when expanded", zipChildren.size(), Is.is(3));
        // All 3 children we expect
        MatcherAssert.assertThat("Zip attachment did not render expected child: " + AttachmentUploadClient.TestFile.IMAGE.fileName, zipChildren.containsKey(AttachmentUploadClient.TestFile.IMAGE.fileName), Is.is(true));
        MatcherAssert.assertThat("Zip attachment did not render expected child: " + AttachmentUploadClient.TestFile.TXT.fileName, zipChildren.containsKey(AttachmentUploadClient.TestFile.TXT.fileName), Is.is(true));
        MatcherAssert.assertThat("Zip attachment did not render expected child: " + AttachmentUploadClient.TestFile.PDF.fileName, zipChildren.containsKey(AttachmentUploadClient.TestFile.PDF.fileName), Is.is(true));

        // Check a different issue that did NOT have any attachments.
        attachments = viewAttachments("FULL-2", rapidBoardPage);
        // FULL-2 gets no uploads in this test, so zero here shows that FULL-1's list is not
        // carried over to another issue.
        MatcherAssert.assertThat("Issue has attachments rendered even though none were added to it", attachments.size(), Is.is(0));

        // Check the old issue once more
        attachments = viewAttachments("FULL-1", rapidBoardPage);
        // Four again shows that FULL-1's list is rendered again on reselection and is not lost
        // after another issue was shown.
        MatcherAssert.assertThat("Issue's attachments disappeared when re-selecting it", attachments.size(), Is.is(4));
    }

    // Selects the issue on the work board and returns its attachments from the details view, keyed
    // by file name. The asserts first confirm that the intended issue is selected and the pane is
    // shown, so a wrong selection fails here rather than as a wrong count.
    private Map<String, AttachmentItem> viewAttachments(String issueKey, final RapidBoardPage rapidBoardPage)
    {
        Pool rapidList = rapidBoardPage.getWorkMode().getPool();
        WorkIssue issue = rapidList.getIssueByKey(issueKey);
        issue.select();

        MatcherAssert.assertThat("Issue should be selected", issue.isSelected(), Is.is(true));
        MatcherAssert.assertThat("Details view should be displayed", rapidBoardPage.getWorkMode().isDetailsView(), Is.is(true));

        MatcherAssert.assertThat("Did not select the issue we wanted to select", issue.getKey(), Is.is(issueKey));

        // The cast relies on prepare having switched the site to the fixed details view.
        FixedDetailsView detailsView = (FixedDetailsView)rapidBoardPage.getWorkMode().getDetailsView();
        return detailsView.getAttachments();
    }
}
