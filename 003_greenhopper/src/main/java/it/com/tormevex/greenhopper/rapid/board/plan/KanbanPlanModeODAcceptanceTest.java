/*
 * Checks that a kanban board can be switched into plan mode from its blank state, and that the
 * details view opens and closes on a backlog issue. Class setup turns on two site dark features
 * through the backdoor and creates a kanban-preset project with its board and three issues.
 * Teardown deletes the board and project and turns both features off again. The test reads this
 * shared static state, so setup must finish before it runs.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.jira.pageobjects.BaseJiraWebTest;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.test.categories.OnDemandAcceptanceTest;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.kanplan.KanbanBacklogPromoPage;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ OnDemandAcceptanceTest.class })
public class KanbanPlanModeODAcceptanceTest extends BaseJiraWebTest {
    // Static so the static class setup and teardown methods can use it; the navigator stays per
    // instance because only the test needs it.
    @Inject private static ClientUtils clientUtils;
    @Inject private static RapidViewClient rapidViewClient;
    @Inject private static WelcomeClient welcomeClient;
    @Inject private GreenHopperNavigator navigator;
    @Inject private static Backdoor backdoor;

    private static CreatedProjectAndBoard createdProjectAndBoard;
    // Filled in creation order, so index 0 is the Bug issue.
    private static List<IssueCreateResponse> issues = Lists.newArrayList();

    @BeforeClass
    public static void setupAcceptanceTest() {
        backdoor.darkFeatures()
                .enableForSite(DarkFeature.KAN_PLAN.getKey());
        // Turns on the feature's emergency-disabled key, not its normal key.
        backdoor.darkFeatures()
                .enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder().withKey("KBN")
                .withProjectName("Kanban Project").withPreset("kanban").withLead("admin")
                .build();

        // Fails setup unless the response is OK, then keeps the created board and project so
        // teardown can remove them.
        createdProjectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
        issues.add(clientUtils.createIssue("Bug", createdProjectAndBoard.project.key, "summary"));
        issues.add(clientUtils.createIssue("Story", createdProjectAndBoard.project.key, "This is a sample issue for testing ranking 2"));
        issues.add(clientUtils.createIssue("Story", createdProjectAndBoard.project.key, "This is a sample issue for testing ranking 3"));
    }

    @AfterClass
    public static void tearDownAcceptanceTest() {
        // Null if project creation failed, in which case only the dark features are reset.
        if (createdProjectAndBoard != null) {
            rapidViewClient.deleteView(createdProjectAndBoard.rapidView.id);
            backdoor.project().deleteProject(createdProjectAndBoard.project.key);
        }
        backdoor.darkFeatures()
        .disableForSite(DarkFeature.KAN_PLAN.getKey());
        backdoor.darkFeatures()
                .disableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
    }

    @Test
    public void kanPlanBasicFlowShouldWork() {
        // Opens the board, then takes its second kan-plan blank state page.
        KanbanBacklogPromoPage secondBlankState = navigator.gotoRapidBoard(createdProjectAndBoard.rapidView.id)
                .getKanPlanBlankState(2);
        Assert.assertThat(secondBlankState.isAt().now(), CoreMatchers.is(true));
        // Converting and then confirming switches the board to plan mode and returns the plan mode
        // page.
        KanbanPlanModePage planModePage = secondBlankState.convert().clickConfirm();
        Assert.assertThat(planModePage.isAt().now(), CoreMatchers.is(true));
        Backlog backlog = planModePage.getBacklog();

        BacklogIssue issue = backlog.getIssueByKey(issues.get(0).key);

        // Open details view

        issue.openDetailsView();
        // Cast to the fixed details view type, which provides the issue-key and keyboard-close
        // calls used below.
        FixedDetailsView detailsView = (FixedDetailsView) planModePage.getDetailsView(issue.getKey());
        Assert.assertEquals("Wrong issue opened", issue.getKey(), detailsView.getIssueKey());

        // Closing by shortcut should hide the view but keep the issue selected, as the next two
        // asserts check.
        detailsView.closeDetailsViewKeyboardShortcut();
        Assert.assertFalse("Details view should be closed", planModePage.isDetailsView());
        Assert.assertTrue("Issue should be selected", issue.isSelected());
    }
}
