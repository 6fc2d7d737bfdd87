/*
 * Checks that the remote sprint link lookup by page global ID is allowed or refused depending on
 * the calling user, after both Core and Software licenses are set. Each test seeds a sprint linked
 * to "Some global ID" through setupSprintAndRemoteLink. It then logs the link client in as one
 * user and asserts the status of getSprintsForPage: OK for the software user, forbidden for the
 * core user. prepare must run first because it builds the three clients every test uses.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.RemoteSprintLinkClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RemoteLinkConversationClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.RemoteLinkCreateModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.RemoteLinkedSprintsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.junit.Before;
import org.junit.Test;

/**
 * The restored backup provides the SCRUM board whose id is used to create sprints.
 */
@Restore("active-sprint-data.zip")
public class RemoteSprintLinkResourceRenaissanceTest extends BaseJiraSoftwareLicenseTest {
    private SprintClient                     sprintClient;
    private RemoteSprintLinkClient           remoteSprintLinkApiClient;
    private RemoteLinkConversationClient     remoteLinkConversationClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();

        sprintClient = new SprintClient(getEnvironmentData());
        remoteSprintLinkApiClient = new RemoteSprintLinkClient(getEnvironmentData());
        remoteLinkConversationClient = new RemoteLinkConversationClient(getEnvironmentData());
    }

    @Test
    public void testGetSprintsForPageForSoftwareUser() {
        setValidCoreAndSoftwareLicense();
        setupSprintAndRemoteLink();

        login(Users.SOFTWARE);
        // Requests from the link client are made as the user set here, so this login decides the
        // status the lookup returns.
        remoteSprintLinkApiClient.loginAs(Users.SOFTWARE.getUsername());

        Response<RemoteLinkedSprintsModel> response = remoteSprintLinkApiClient.getSprintsForPage("Some global ID");

        ResponseStatusCodeMatcher.assertOk(response);
    }

    @Test
    public void testGetSprintsForPageForNonSoftwareUser() {
        setValidCoreAndSoftwareLicense();
        addUserToGroups(Users.CORE);
        setupSprintAndRemoteLink();

        remoteSprintLinkApiClient.loginAs(Users.CORE.getUsername());

        Response<RemoteLinkedSprintsModel> response = remoteSprintLinkApiClient.getSprintsForPage("Some global ID");

        // The same kind of seeded link that the software user can read gives forbidden here, so
        // the difference in outcome comes only from the calling user.
        ResponseStatusCodeMatcher.assertForbidden(response);
    }

    /**
     * Creates a sprint on the SCRUM board, fetches a fresh conversation token and links the sprint
     * to "Some global ID" with it. Each step asserts its status, so a failing setup stops the test
     * before the lookup. It runs before each test's loginAs on the link client.
     */
    private void setupSprintAndRemoteLink() {
        // Create sprint
        SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id));

        // Create a remote link
        String token = ResponseStatusCodeMatcher.assertOk(remoteLinkConversationClient.getNewConversationToken());
        String globalId = "Some global ID";
        RemoteLinkCreateModel linkModel = buildLinkCreateModel(globalId, token);
        ResponseStatusCodeMatcher.assertCreated(remoteSprintLinkApiClient.putCreateRemoteSprintLinkChecked(sprint.id, linkModel));
    }

    private RemoteLinkCreateModel buildLinkCreateModel(String globalId, String creationToken) {
        RemoteLinkCreateModel linkModel = new RemoteLinkCreateModel();
        linkModel.globalId = globalId;

        linkModel.application = new RemoteLinkCreateModel.Application();
        linkModel.application.type = "com.atlassian.confluence";
        linkModel.application.name = "my connie instance";

        linkModel.creationToken = creationToken;

        return linkModel;
    }
}
