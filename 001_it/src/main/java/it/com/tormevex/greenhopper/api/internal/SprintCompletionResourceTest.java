/*
 * Checks that completing a sprint is refused while a finished parent still has an unfinished
 * sub-task, and allowed once that sub-task moves on. Each test reads the complete-sprint view
 * model for sprint 3 on the scrum board from the restored data set. It checks that model's list of
 * offending parents, then posts completion and checks the status code.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.CompleteSprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CompleteSprintViewModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class SprintCompletionResourceTest extends AbstractGreenHopperRestTest {
    private CompleteSprintClient completeSprintClient;
    private ClientUtils clientUtils;

    /**
     * The sub-task and parent that the restored data pairs as the offending case; the first test
     * expects the parent key at the head of the list.
     */
    private final String offendingSubTaskKey = "PRO-11";
    private final String offendingParentKey = "PRO-9";

    @Override
    @Before
    public void prepare() {
        super.prepare();
        completeSprintClient = new CompleteSprintClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
    }

    @Test
    public void testCompleteSprintWithOffendingIssues() throws Exception {
        CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        Assert.assertFalse(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.isEmpty());
        // Only the first entry is compared; other entries may follow without failing the test.
        Assert.assertEquals(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.get(0), offendingParentKey);

        // 400 Bad Request is expected while the offending parent is still listed.
        ResponseStatusCodeMatcher.assertBadRequest(completeSprintClient.postCompleteSprint(3L, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    @Test
    public void testCompleteSprintAfterTransitioningOffendingIssue() throws Exception {
        final String destinationStatusId = "5";
        // The sub-task is moved before anything is read, so the view model fetched next must list
        // no offending parents and completion must then return OK.
        clientUtils.transitionIssue(offendingSubTaskKey, destinationStatusId);

        CompleteSprintViewModel completeSprintViewModel = completeSprintClient.getCompleteSprintViewModel(3L, ActiveSprintDataSet.RapidViews.SCRUM.id).body;
        Assert.assertTrue(completeSprintViewModel.finishedParentsWithUnfinishedSubtasks.isEmpty());

        ResponseStatusCodeMatcher.assertOk(completeSprintClient.postCompleteSprint(3L, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }
}
