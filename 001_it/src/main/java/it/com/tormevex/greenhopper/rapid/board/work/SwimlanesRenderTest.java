/*
 * Browser test that switches the scrum board's swimlanes to the project strategy through the REST
 * config client, then opens work mode and checks the rendered result. It expects one lane with a
 * 16 by 16 project avatar, a given title text and issue counts of 2, 0 and 3 across the first
 * three columns.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.collection.IsCollectionWithSize;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Test;
import org.openqa.selenium.Dimension;

@RestoreOnce("active-sprint-data.zip")
public class SwimlanesRenderTest extends AbstractGreenHopperWebTest {
    /**
     * Expected avatar height and width in pixels, compared with the Selenium Dimension read from
     * the page.
     */
    public static final int AVATAR_SIZE = 16;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    @Test
    public void testProjectSwimlanes() {
        // The strategy must be set before goToWorkMode loads the page, or the board would render
        // with its previous swimlane setting.
        rapidViewConfigClient.putSwimlaneStrategy(ActiveSprintDataSet.RapidViews.SCRUM.id, "project");

        WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);

        Pool pool = workMode.getPool();
        Assert.assertThat(pool.getSwimlaneCount(), Is.is(1));

        List<Swimlane> swimlanes = pool.getSwimlanes();
        Swimlane swimlane = swimlanes.get(0);

        Dimension projectAvatarDimensions = swimlane.getProjectAvatarDimensions();

        Assert.assertThat("Expected project avatar height to be " + AVATAR_SIZE,
                projectAvatarDimensions.getHeight(), Is.is(AVATAR_SIZE));
        Assert.assertThat("Expected project avatar width to be " + AVATAR_SIZE,
                projectAvatarDimensions.getWidth(), Is.is(AVATAR_SIZE));
        // The title is the lane's text read as one string; its "5 issues" part agrees with the
        // column counts below, 2 + 0 + 3 = 5.
        Assert.assertThat(swimlane.getTitle(), Is.is("PRO5 issuesProject"));

        List<IssueColumn> issueColumns = swimlane.getIssueColumns();
        // Columns are checked by position: the first holds 2 issues, the second none, the third 3.
        Assert.assertThat(issueColumns.get(0).getIssues(true), IsCollectionWithSize.hasSize(2));
        Assert.assertThat(issueColumns.get(1).getIssues(true), IsCollectionWithSize.hasSize(0));
        Assert.assertThat(issueColumns.get(2).getIssues(true), IsCollectionWithSize.hasSize(3));
    }
}
