/*
 * Exercises the remote sprint link REST flow end to end: get a conversation token, link a sprint
 * to a page global ID with it, then read the linked sprints back by that global ID. One test links
 * a newly created future sprint and checks that only it comes back, with its name and status. The
 * other links sprint 3 from the restored data and checks the fields of an active sprint.
 * buildLinkCreateModel supplies the request body for both, and prepare must run first to build the
 * clients.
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

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class RemoteSprintLinkResourceTest extends AbstractGreenHopperRestTest {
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
    public void testGetSprintsForPage() {
        // Create sprint
        SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id));
        // A second sprint on the same board that is never linked; its presence is what gives the
        // count assertion below its meaning.
        sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id);

        // Create a remote link
        String token = ResponseStatusCodeMatcher.assertOk(remoteLinkConversationClient.getNewConversationToken());
        String globalId = "Some global ID";
        RemoteLinkCreateModel linkModel = buildLinkCreateModel(globalId, token);
        // The PUT carries the token fetched just above; assertCreated expects a created status for
        // the new link.
        ResponseStatusCodeMatcher.assertCreated(remoteSprintLinkApiClient.putCreateRemoteSprintLinkChecked(sprint.id, linkModel));

        // Validate returned sprint(s)
        Response<RemoteLinkedSprintsModel> response = remoteSprintLinkApiClient.getSprintsForPage(globalId);
        ResponseStatusCodeMatcher.assertOk(response);

        List<RemoteLinkedSprintsModel.RemoteLinkedSprintModel> sprints = response.body.sprints;
        Assert.assertThat(sprints.size(), CoreMatchers.is(1));    // there is a second sprint, but it's not part of this piece of content

        RemoteLinkedSprintsModel.RemoteLinkedSprintModel sprintModel = sprints.get(0);
        Assert.assertThat(sprintModel.title, CoreMatchers.equalTo(sprint.name));
        // The sprint was only created and never started in this test, so its status is expected to
        // read Future.
        Assert.assertThat(sprintModel.status, CoreMatchers.equalTo("Future"));
    }

    @Test
    public void testGetActiveSprintForPage() {
        // Create a remote link
        String token = ResponseStatusCodeMatcher.assertOk(remoteLinkConversationClient.getNewConversationToken());
        // Uses a global ID distinct from the other test's, so this lookup is keyed only to the
        // link made here.
        String globalId = "Another global ID";
        RemoteLinkCreateModel linkModel = buildLinkCreateModel(globalId, token);
        // Links an existing sprint from the restored data instead of creating one; the assertions
        // below expect it to report Active.
        ResponseStatusCodeMatcher.assertCreated(remoteSprintLinkApiClient.putCreateRemoteSprintLinkChecked(3L, linkModel));

        // Validate returned sprint(s)
        Response<RemoteLinkedSprintsModel> response = remoteSprintLinkApiClient.getSprintsForPage(globalId);
        ResponseStatusCodeMatcher.assertOk(response);

        List<RemoteLinkedSprintsModel.RemoteLinkedSprintModel> sprints = response.body.sprints;
        Assert.assertThat(sprints.size(), CoreMatchers.is(1));

        RemoteLinkedSprintsModel.RemoteLinkedSprintModel sprintModel = sprints.get(0);
        Assert.assertThat(sprintModel.status, CoreMatchers.equalTo("Active"));
        // These fields are checked only for the active sprint; the future-sprint test asserts
        // title and status instead.
        Assert.assertThat(sprintModel.daysRemaining, CoreMatchers.notNullValue());
        Assert.assertThat(sprintModel.url, CoreMatchers.notNullValue());
    }

    /**
     * The global ID set here is the key later passed to getSprintsForPage, and both tests pass a
     * token just fetched from getNewConversationToken as the creation token.
     */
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
