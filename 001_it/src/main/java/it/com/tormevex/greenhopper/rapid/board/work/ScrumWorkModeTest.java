/*
 * Browser tests on the scrum board's work mode for its active sprint. They cover completing the
 * sprint, the disabled complete button for a non-admin, subtask breadcrumbs in the details view,
 * and the absence of old-issues info on scrum columns. prepare opens work mode and runs
 * doSprintWork, which drags PRO-11 into the third column of the first swimlane, so every test
 * starts after that move. Tests close AUI flags before interacting with board controls.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.SprintMetaPanel;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Assert;
import org.junit.Test;

@Restore("active-sprint-data.zip")
@EnableAUIFlags
public class ScrumWorkModeTest extends AbstractGreenHopperWebTest {
    /**
     * Set in prepare and shared by every test method.
     */
    WorkMode workMode;

    static final String PROJECT_NAME = "Project";

    static final String PARENT_KEY = "PRO-9";

    /**
     * The same key that doSprintWork moves; it is also the subtask whose parent breadcrumb is
     * checked.
     */
    static final String SUBTASK_KEY = "PRO-11";

    @Inject
    private AUIFlags flags;

    @Override
    public void prepare() {
        super.prepare();
        workMode = prepareWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);

        doSprintWork();
    }

    @Test
    public void testCompletingASprint() {

        flags.closeAllFlags();

        // Completing sprint id 3 should switch the board to report mode; Poller waits for that
        // condition instead of checking it once.
        workMode.completeSprint(3L);
        Poller.waitUntilTrue("Should be on report mode", pageTypeDetector.isReportMode());
    }

    @Test
    public void testNonAdminsCannotCompleteSprint() {
        jira.quickLogin("notadmin", "notadmin");
        goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        flags.closeAllFlags();
        // Selects sprint 3 so the meta panel bound below, with the same id, is the one shown.
        workMode.setSprint(3L);

        Assert.assertFalse(
                navigator.bind(SprintMetaPanel.class, 3L)
                        .isCompleteButtonEnabled());
    }

    @Test
    public void parentBreadcrumbShouldBeDisplayedForSubtask() {
        Pool pool = workMode.getPool();
        // check that breadcrumbs are not displayed on the parent
        WorkIssue parent = pool.getIssueByKey(PARENT_KEY);
        flags.closeAllFlags();
        AbstractDetailsView parentDetails = parent.openDetailsView();
        // For the parent, the two middle breadcrumb slots are empty strings, while the subtask
        // check below fills them with "..." and PARENT_KEY.
        Poller.waitUntilTrue(parentDetails.getBreadcrumbs().getBreadcrumbCondition(PROJECT_NAME, "", "", PARENT_KEY));

        // check that parent breadcrumb is present on the subtask
        WorkIssue subtaskIssue = pool.getIssueByKey(SUBTASK_KEY);
        AbstractDetailsView subtaskDetails = subtaskIssue.openDetailsView();
        // The subtask's breadcrumb puts "..." and its parent key between the project name and its
        // own key.
        Poller.waitUntilTrue(subtaskDetails.getBreadcrumbs().getBreadcrumbCondition(PROJECT_NAME, "...", PARENT_KEY, SUBTASK_KEY));
    }

    @Test
    public void shouldNotHaveOldIssuesLinkFromFastKanban() {
        Pool pool = workMode.getPool();
        // This feature flag should be enabled by default.
        Assert.assertTrue("Feature flag enabled",
                backdoor().darkFeatures().isGlobalEnabled(SoftwareFeatureFlags.KANBAN_HIDE_OLD_DONE_ISSUES));
        // Old issues info shouldn't be shown on a scrum board.
        Assert.assertNull("Old issues info shouldn't be shown on scrum board",
                pool.getColumnWithPredicate(column -> column.getOldIssuesInfo().isPresent()));
    }

    private void doSprintWork() {
        Pool pool = workMode.getPool();
        WorkIssue issue = pool.getIssueByKey("PRO-11");
        Swimlane swimlane = pool.getSwimlanes().get(0);
        // Index 2 is the third column of the first swimlane.
        IssueColumn targetIssueColumn = swimlane.getIssueColumns().get(2);
        flags.closeAllFlags();
        // Closing flags just before the drag keeps the pattern used in the tests; the "5" argument
        // is passed through as given.
        targetIssueColumn.dragAndDropIssueToResolveOrClose(issue, "5");

    }
}
