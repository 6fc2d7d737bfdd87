/*
 * Checks that the sprint query endpoint returns exactly three sprints for the scrum board in the
 * restored active-sprint data. prepare only adds the sprint query client on top of the base setup.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.SprintQueryClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintsModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class SprintQueryResourceTest extends AbstractGreenHopperRestTest {
    private SprintQueryClient sprintQueryClient;
    private static final String SPRINT_NAME = "sprint-name";

    @Override
    @Before
    public void prepare() {
        super.prepare();
        sprintQueryClient = new SprintQueryClient(getEnvironmentData());
    }

    @Test
    public void testGetSprintsForRapidView() {
        // assertOk fails unless the status is OK and hands back the parsed model.
        SprintsModel sprintsModel =
                ResponseStatusCodeMatcher.assertOk(sprintQueryClient.getSprintsForRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id));
        // The count is tied to the restored data set; changing its sprints changes this number.
        Assert.assertThat(sprintsModel.sprints.size(), CoreMatchers.is(3));
    }
}
