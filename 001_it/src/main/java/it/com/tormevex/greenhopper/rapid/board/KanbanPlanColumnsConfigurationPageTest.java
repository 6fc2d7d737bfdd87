/*
 * Web tests of the Kanban backlog behaviour on a board's column configuration page. Before each
 * test, setUp turns the KANPLAN dark feature on for the site and creates a fresh Kanban board over
 * the empty project, and destroy deletes that board afterwards. Each test reaches the page through
 * goToColumnsPane, which fills the shared columnsPane field, and so must call it before touching
 * that field. One group of tests switches the dark feature and reloads the page to inspect the
 * first column. The flag test drags statuses between the first two columns and closes all flags
 * before each checked drop, so that assertFlagContent sees exactly one new flag.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidView;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.elements.AuiFlag;
import com.atlassian.jira.pageobjects.elements.GlobalFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ColumnsPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.Status;
import com.atlassian.webdriver.greenhopper.data.SoftwareFeatureFlags;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.atlassian.webdriver.greenhopper.util.AbstractDragAndDropAction;
import com.atlassian.webdriver.greenhopper.util.DragAndDropOnTargetAction;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsEmptyCollection;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for kanplan column configuration
 * 
 */
@RestoreOnce("test-data.zip")
public class KanbanPlanColumnsConfigurationPageTest extends AbstractGreenHopperWebTest
{

    /**
     * Expected message of the flag shown when a status is first dropped into the empty backlog
     * column. It is compared for exact equality, so the line break before the link text must match
     * the flag's message.
     */
    public static final String BACKLOG_ENABLED_FLAG_TEXT = "You've enabled the Kanban backlog for this board.\nView Kanban backlog";

    /**
     * Format pattern filled in by getBacklogUrlSuffix. For example, board id 12 gives
     * "/secure/RapidBoard.jspa?rapidView=12&view=planning".
     */
    public static final String BACKLOG_URL_SUFFIX = "/secure/RapidBoard.jspa?rapidView=%d&view=planning";

    /**
     * Expected text when the backlog column is emptied while the epics toggle is off. The flag
     * test switches the toggle off just before this case.
     */
    public static final String BACKLOG_WITH_EPICS_DISABLED_FLAG_TEXT = "You've disabled the Kanban backlog for this board.\nWe'd love to know why";

    /**
     * Expected text when the backlog column is emptied while the epics toggle is on.
     */
    public static final String BACKLOG_WITH_EPICS_ENABLED_FLAG_TEXT = "You've disabled the Kanban backlog for this board. Without the epics panel, your epics will be displayed as cards again.\nWe'd love to know why";

    /**
     * Passed to openFeedbackCollectorFromFlag as the last step of the flag test.
     */
    public static final String COLLECTOR_ID = "8fc8b2bf";

    /**
     * Set only by goToColumnsPane and stays null until it runs. It is reused after page refreshes
     * without being fetched again.
     */
    private ColumnsPane columnsPane;

    @Inject
    private ClientUtils clientUtils;

    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;

    @Inject
    private PageBinder pageBinder;

    /**
     * Id of the board created in setUp. Each test gets its own board, which destroy removes.
     */
    private long currentBoardId;

    /**
     * Used only to close every open flag, so that later checks count only the flags raised by the
     * next action.
     */
    private AUIFlags flags;

    /**
     * Used to wait for the flag container and to read the flags that are present.
     */
    private GlobalFlags globalFlags;


    @Before
    public void setUp()
    {
        // Turned on before the board is created. The flag test relies on the new board already
        // showing an empty backlog column first, without any further switching.
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN);

        // Creates the board over a single project, the empty one.
        currentBoardId = clientUtils.createKanbanBoard("Test 1", new Long[]{DefaultDataSet.Projects.EMPTY_PROJECT_ID});

        globalFlags = pageBinder.bind(GlobalFlags.class);
        flags = pageBinder.bind(AUIFlags.class);
    }

    @After
    public void destroy()
    {
        // Runs after every test, including failed ones, so boards do not pile up between tests.
        rapidViewClient.deleteView(currentBoardId);
    }

    @Test
    public void enableKanbanBacklogShouldCreateBacklogColumnAndMoveStatuses() throws InterruptedException
    {
        // Setup
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN);
        // The page is opened while KANPLAN is off, so index 0 is still an ordinary column here.
        goToColumnsPane();
        ConfigColumn oldBacklogColumn = columnsPane.getConfigColumns().get(0);
        // These statuses are captured before the backlog column exists, so they can be compared
        // after the conversion.
        final List<Status> oldBacklogColumnColumnStatuses = oldBacklogColumn.getColumnStatuses();

        // Enable kanplan
        backdoor().darkFeatures().enableForSite(SoftwareFeatureFlags.KANPLAN);

        // Reload config page
        webDriver.navigate().refresh();

        // Test new backlog column
        ConfigColumn backlogColumn = columnsPane.getConfigColumns().get(0);
        // After the reload with KANPLAN on, a backlog column takes index 0 ahead of the existing
        // columns.
        Assert.assertThat("Enable Kanban backlog should create Kanban backlog column", backlogColumn.isKanbanBacklogColumn(), CoreMatchers.is(true));

        // Auto converts board
        final RapidView rapidView = rapidViewClient.getView(currentBoardId).body;
        // Runs the conversion over REST rather than through the page, so a further refresh is
        // needed to see its effect.
        kanbanPlanModeResourceClient.autoConvertKanPlan(rapidView.getId());
        // Refresh page to get new config
        webDriver.navigate().refresh();

        // The statuses of the old first column must now appear, unchanged, in the backlog column.
        Assert.assertThat("Auto conversion should move statuses from first column to backlog column", 
                oldBacklogColumnColumnStatuses, CoreMatchers.equalTo(backlogColumn.getColumnStatuses()));

        // The old first column has moved to index 1 and must keep its original column id.
        ConfigColumn secondColumn = columnsPane.getConfigColumns().get(1);
        Assert.assertThat("Auto conversion should not delete previous first column", secondColumn.getColumnId(), 
                CoreMatchers.is(oldBacklogColumn.getColumnId()));
        // The old first column must be left empty after the conversion.
        Assert.assertThat("Old column should have no statuses", secondColumn.getColumnStatuses(), IsEmptyCollection.empty());

    }

    @Test
    public void disableKanPlanShouldRemoveBacklogColumn()
    {
        // setUp turned the feature on, so this reverses it before the page is loaded for the first
        // time.
        backdoor().darkFeatures().disableForSite(SoftwareFeatureFlags.KANPLAN);
        goToColumnsPane();
        final ConfigColumn firstColumn = columnsPane.getConfigColumns().get(0);
        Assert.assertThat(firstColumn.isKanbanBacklogColumn(), CoreMatchers.is(false));
    }

    @EnableAUIFlags
    @Test
    public void enablingAndDisablingKanPlanShouldShowProperFlagsAndToggleEpicSwitcherVisibility()
    {
        // Here KANPLAN stays on from setUp, so the board starts with an empty backlog column at
        // index 0.
        goToColumnsPane();

        // Clears any flags from page load, so the later hasSize(1) check counts only the flag the
        // first drop raises.
        flags.closeAllFlags();

        final ConfigColumn backlogColumn = columnsPane.getConfigColumns().get(0);
        final ConfigColumn todoColumn = columnsPane.getConfigColumns().get(1);

        // Verify data setup
        Assert.assertTrue(backlogColumn.isKanbanBacklogColumn());
        Assert.assertThat(backlogColumn.getColumnStatuses(), Matchers.<Status>empty());

        final List<Status> todoStatuses = todoColumn.getColumnStatuses();
        // The rest of the test needs exactly two statuses to move back and forth between the
        // columns.
        Assert.assertThat(todoStatuses, Matchers.hasSize(2));

        final Status firstStatus = todoStatuses.get(0);
        final Status secondStatus = todoStatuses.get(1);


        // Each action is reused. Every drag(status).perform() drops the given status onto the
        // fixed target column.
        final AbstractDragAndDropAction dropToBacklog = new DragAndDropOnTargetAction(webDriver).to(backlogColumn);
        final AbstractDragAndDropAction dropTodo = new DragAndDropOnTargetAction(webDriver).to(todoColumn);

        // Verify epic switcher visibility before enabling kanplan
        Poller.waitUntilFalse("Epics switcher should be not present for regular kanban boards", columnsPane.isKanbanEpicsTogglePresent());

        // Verify enabling kanplan display flag and epic toggle
        dropToBacklog.drag(firstStatus).perform();

        // Moving the first status into the empty backlog column switches the backlog on, which
        // raises a flag.
        Poller.waitUntilTrue(globalFlags.flagContainerPresent());
        assertFlagContent(BACKLOG_ENABLED_FLAG_TEXT);
        // The flag's link must point at the planning view of this board, built from
        // currentBoardId.
        Poller.waitUntilTrue(columnsPane.isKanbanBacklogLinkInFlagPresent(getBacklogUrlSuffix(currentBoardId)));
        Poller.waitUntilTrue("Epics switcher should be present for kanplan boards", columnsPane.isKanbanEpicsTogglePresent());

        // The backlog is already non-empty, so the next drop changes no mode and must raise no
        // flag.
        flags.closeAllFlags();
        // Verify no flags appear when there is no change
        dropToBacklog.drag(secondStatus).perform();

        // This is checked at once, without polling.
        Assert.assertThat("There should be no flags", globalFlags.getFlags(), IsEmptyCollection.<AuiFlag>empty());

        // Toggle epic visibility

        final List<Status> backlogEnabledStatuses = backlogColumn.getColumnStatuses();
        // Both of the original to-do statuses should now sit in the backlog column.
        Assert.assertThat("Should contain 2 new statuses", backlogEnabledStatuses, Matchers.hasSize(2));
        final Status firstStatusBacklog = backlogEnabledStatuses.get(0);
        final Status secondStatusBacklog = backlogEnabledStatuses.get(1);

        // One status stays behind in the backlog column, so the backlog stays on: no flag appears
        // and the toggle is still shown.
        dropTodo.drag(firstStatusBacklog).perform();

        Assert.assertThat("There should be no flags", globalFlags.getFlags(), IsEmptyCollection.<AuiFlag>empty());
        Poller.waitUntilTrue("Epics switcher should be present for kanplan boards", columnsPane.isKanbanEpicsTogglePresent());


        // enable epics panel
        columnsPane.switchKanplanEpicsToggle(true);

        // This drop empties the backlog column and switches the backlog off while the epics toggle
        // is on. That selects the longer message about epics.
        dropTodo.drag(secondStatusBacklog).perform();

        assertFlagContent(BACKLOG_WITH_EPICS_ENABLED_FLAG_TEXT);
        // With the backlog off, the epics toggle is hidden again.
        Poller.waitUntilFalse("Epics switcher should be not present for regular kanban boards", columnsPane.isKanbanEpicsTogglePresent());
        Poller.waitUntilTrue(columnsPane.isFeedbackCollectorLinkInFlagPresent());

        flags.closeAllFlags();

        // Verify message content if epics are disabled
        dropToBacklog.drag(todoColumn.getColumnStatuses().iterator().next()).perform();
        // Dismisses the "enabled" flag raised by refilling the backlog column, so only the next
        // flag is counted.
        flags.closeAllFlags();
        // The toggle is visible again because the backlog column was refilled just before.
        columnsPane.switchKanplanEpicsToggle(false);

        // Emptying the backlog column with epics off must give the shorter "disabled" message.
        dropTodo.drag(backlogColumn.getColumnStatuses().get(0)).perform();
        assertFlagContent(BACKLOG_WITH_EPICS_DISABLED_FLAG_TEXT);
        Poller.waitUntilTrue(columnsPane.isFeedbackCollectorLinkInFlagPresent());

        // open survey for backlogs
        columnsPane.openFeedbackCollectorFromFlag(COLLECTOR_ID);

    }

    /**
     * Checks that exactly one flag exists, with the exact given text and the SUCCESS type. Callers
     * close earlier flags first, or the size check fails.
     */
    private void assertFlagContent(String flagText)
    {
        List<AuiFlag> flags = globalFlags.getFlags();
        Assert.assertThat("One flag should appear", flags, Matchers.hasSize(1));

        final AuiFlag flag = flags.get(0);
        Assert.assertThat("Message should be correct", flag.getMessage(), CoreMatchers.<String>equalTo(flagText));
        Assert.assertThat("Flag should be of SUCCESS type", flag.getType(), CoreMatchers.equalTo(AuiFlag.Type.SUCCESS));
    }


    /**
     * Opens the configuration page of the current board and stores its columns tab in columnsPane
     * for later calls.
     */
    private void goToColumnsPane()
    {
        final RapidViewConfigurationPage configurationPage = navigator.gotoConfigureBoard(currentBoardId);
        columnsPane = configurationPage.getTabs().getColumnsPane();
    }

    /**
     * Fills the board id into BACKLOG_URL_SUFFIX, as in the example above.
     */
    private String getBacklogUrlSuffix(long boardId)
    {
        return String.format(BACKLOG_URL_SUFFIX, boardId);
    }


}
