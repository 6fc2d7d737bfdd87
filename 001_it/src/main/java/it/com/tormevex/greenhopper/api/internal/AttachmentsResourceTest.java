/*
 * Restores test data, enables attachments as admin through the backdoor, then uploads four files
 * of different types to issue FULL-1. It checks that the attachment count reported for the issue
 * goes from 0 to 4.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.Attachments;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class AttachmentsResourceTest extends AbstractGreenHopperRestTest {

	private AttachmentsClient attachmentsClient;
	private AttachmentUploadClient attachmentUploadClient;
	
	@Override
	@Before
	public void prepare(){
		super.prepare();
		attachmentsClient = new AttachmentsClient(getEnvironmentData());
		// The upload client gets the base URL and admin credentials directly instead of the
		// environment data used by the listing client.
		attachmentUploadClient = 
				new AttachmentUploadClient(getBaseUrl(),"admin", "admin");
		
		//get jira ready
		backdoor().websudo().loginAs("admin");
		// Enabled in prepare so every test runs with attachments switched on before any upload.
		backdoor().attachments().enable();
	}

	
	@Test
	public void testAddAttachments() throws Exception {

		//ensure no attachments to start with
		Attachments attachments = attachmentsClient.getAttachments("FULL-1").body;
		// This zero baseline is what makes the later expected count exact; any attachment already
		// present would break the assertion after the uploads.
		Assert.assertEquals("Should be zero attachments", 0, attachments.totalCount);

		attachmentUploadClient.addAttachment("FULL-1", AttachmentUploadClient.TestFile.PDF);
		attachmentUploadClient.addAttachment("FULL-1", AttachmentUploadClient.TestFile.TXT);
		attachmentUploadClient.addAttachment("FULL-1", AttachmentUploadClient.TestFile.ZIP);
		attachmentUploadClient.addAttachment("FULL-1", AttachmentUploadClient.TestFile.IMAGE);

		//ensure all uploaded attachments are listed for this issue
		attachments = attachmentsClient.getAttachments("FULL-1").body;
		// One upload adds one attachment, so 0 + 4 uploads gives a totalCount of 4.
		Assert.assertEquals("Should have some attachments", 4, attachments.totalCount);
	}

}
