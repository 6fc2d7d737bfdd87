/*
 * Browser tests drive a board's configuration page against a data set that is restored once for
 * the whole class, with JUnit running the test methods in ascending name order. prepare clears
 * browser local storage, runs the base setup, opens configuration for the scrum board unless a
 * configuration page is already showing, and binds the shared page field that most tests start
 * from. Some tests create their own kanban boards through the injected REST clients, change the
 * column mapping through the edit model, then check the result in plan or work mode pages. Two
 * private helpers create shared kanban boards and move statuses into the kanban backlog column.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.KanbanPlanModeResourceClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.CardLayoutConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidListConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardColorPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardLayoutPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ColumnsPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigurationTabs;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.InlineEditTextField;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.JqlEditField;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.RapidViews.SCRUM;
import static com.google.common.collect.Lists.newArrayList;
import static java.lang.String.format;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * Tests for the rapid board configuration page.
 *
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RestoreOnce ("active-sprint-data.zip")
public class ConfigurationPageTest extends AbstractGreenHopperWebTest
{
    // Set in prepare and reassigned by tests that navigate elsewhere, so it must be rebound after
    // each navigation before panes are read from it.
    private RapidViewConfigurationPage page;
    private ScrumPlanModePage planModePage;
    private RapidBoardPage workModePage;

    @Inject
    private KanbanPlanModeResourceClient kanbanPlanModeResourceClient;
    
    @Inject
    private ClientUtils clientUtils;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;
    
    @Inject
    private RapidViewClient rapidViewClient;
    
    @Inject
    private CardLayoutConfigClient cardLayoutConfigClient;

    // Runs once before any test in the class, so the first prepare call starts with no logged-in
    // session in the browser.
    @BeforeClass
    public static void ensureLoggedOut()
    {
        logOut();
    }

    @Override
    public void prepare()
    {
        // Cleared before the base setup so state kept in the browser by an earlier test cannot
        // change how the page renders in this one.
        clearLocalStorage();
        super.prepare();
        
        // Skipping navigation when a configuration page is already open avoids a reload, but the
        // page object is still bound afterwards either way.
        if (!pageTypeDetector.isConfiguration())
        {
            navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        }
        page = navigator.bind(RapidViewConfigurationPage.class);
    }

    @Test
    public void testA_ConfigurationPageTabs()
    {
        final ConfigurationTabs tabs = page.getTabs();

        // The filter pane is expected to be the tab shown when the page first opens.
        tabs.bindFilterPane();

        // Click through the tabs
        tabs.getColumnsPane();
        tabs.getSwimlanesPane();
        tabs.getQuickFiltersPane();
        tabs.getFilterPane();

        // Test back navigation through the tabs
        page = navigator.historyBack(RapidViewConfigurationPage.class);
        tabs.bindQuickFiltersPane();
        page = navigator.historyBack(RapidViewConfigurationPage.class);
        tabs.bindSwimlanesPane();

        // test forward navigation through the tabs
        page = navigator.historyForward(RapidViewConfigurationPage.class);
        tabs.bindQuickFiltersPane();
        page = navigator.historyForward(RapidViewConfigurationPage.class);
        tabs.bindFilterPane();
    }

    @Test
    public void testColumnConstraintsCanBeSet()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        // With the none constraint selected the column rows offer no min or max inputs; choosing
        // the issue count constraint is what makes them editable.
        columnsPane.setConstraint(columnsPane.getNoneConstraintId());
        assertThat("Should be no inputs for column constraints", columnsPane.canSetColumnConstraints(), is(false));
        
        columnsPane.setConstraint(columnsPane.getIssueCountConstraintId());
        assertThat("Should be able to set column constraints", columnsPane.canSetColumnConstraints(), is(true));

        final InlineEditTextField minConstraint = columnsPane.getFirstMappedColumn().getMinConstraint();
        // An unset limit shows placeholder text rather than an empty value, so the checks compare
        // against "No Min" and "No Max".
        assertThat("Should have no minimum", minConstraint.getValue(), is("No Min"));
        minConstraint.startInlineEdit().type("5").submitByReturn();
        assertThat("Minimum should be set to 5", minConstraint.getValue(), is("5"));

        final InlineEditTextField maxConstraint = columnsPane.getFirstMappedColumn().getMaxConstraint();
        assertThat("Should have no maximum", maxConstraint.getValue(), is("No Max"));
        maxConstraint.startInlineEdit().type("10").submitByReturn();
        assertThat("Maximum should be set to 10", maxConstraint.getValue(), is("10"));

        // Switching back to none after values were entered checks that the inputs are hidden
        // again.
        columnsPane.setConstraint(columnsPane.getNoneConstraintId());
        assertThat("Should be no inputs for column constraints", columnsPane.canSetColumnConstraints(), is(false));
    }

    @Test
    public void testAddAndDeleteColumn()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();

        // Counted before the change so both checks are relative: with 4 columns the count must
        // become 5 after adding and return to 4 after deleting.
        int numColumns = columnsPane.getConfigColumns().size();

        // add a column
        ConfigColumn addedColumn = columnsPane.addColumn();
        assertEquals("Column not added", numColumns + 1, columnsPane.getConfigColumns().size());

        // edit the title
        final InlineEditTextField editedTitle = addedColumn.getEditedTitle();
        // waitForSuccess holds until the inline edit has saved, so the value read next is the
        // stored title.
        editedTitle.type("toto").submitByReturn().waitForSuccess();
        assertEquals("Title not properly set", "toto", editedTitle.getValue());

        // remove the added column
        columnsPane.deleteColumn(addedColumn);
        assertEquals("Column not added", numColumns, columnsPane.getConfigColumns().size());
    }

    @Test
    public void testNoneCardColorStrategyIsAtBottom()
    {
        final CardColorPane cardColorPane = page.getTabs().getCardColorPane();
        // The last value in the card colour strategy select must be the none option.
        assertThat("None option should be at the bottom of Card Colors Strategy Select.", cardColorPane.getTheLastValueOfSelect(), is("none"));
    }

    @Test
    public void testKanbanSubQueryUpdates()
    {
        String kanbanSubQueryToSet = "fixVersion is EMPTY";
        // A fresh kanban board is created as admin with its own filter, so the sub-query edit does
        // not touch the shared scrum board.
        Long boardId = createKanbanBoardAsUserWithJql("admin", "Kanban Board", "key = PRO");

        page = navigator.gotoConfigureBoard(boardId);
        JqlEditField kanbanSubQuery = page.getKanbanSubQuery();
        kanbanSubQuery.startEditing().setValue(kanbanSubQueryToSet);

        kanbanSubQuery.submit();
        // Reloading the configuration page reads the sub-query back from the server rather than
        // from the field that was just edited.
        page = navigator.gotoConfigureBoard(boardId);
        String updatedKanbanSubQuery = page.getKanbanSubQuery().getValue();
        assertThat(updatedKanbanSubQuery, is(kanbanSubQueryToSet));
    }

    @Test
    public void testNoTableRenderingWhenNoneCardColor()
    {
        CardColorPane cardColorPane = page.getTabs().getCardColorPane();
        // Picking a strategy that renders a table first means the check below proves the table is
        // removed, not merely never drawn.
        cardColorPane.selectCardColorStrategy("assignee");
        cardColorPane.selectCardColorStrategy("none");
        assertThat("There shoud be no rendered table when select NONE card color strategy.", cardColorPane.isTableEmpty(), is(true));
    }

    @Test
    public void testCardColorOnTicketWhenSelectingNoneCardColor()
    {
        CardColorPane cardColorPane = page.getTabs().getCardColorPane();
        // After each strategy change both plan and work mode are opened fresh so their cards
        // render with the saved setting; Poller retries each condition until it holds or times
        // out.
        cardColorPane.selectCardColorStrategy("priority");

        planModePage = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        Poller.waitUntilFalse(planModePage.isCardColorVisible());

        workModePage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        Poller.waitUntilFalse(workModePage.isCardColorVisible());

        page = navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        cardColorPane = page.getTabs().getCardColorPane();
        cardColorPane.selectCardColorStrategy("none");

        planModePage = navigator.goToRapidBoardScrumPlanMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        Poller.waitUntilTrue(planModePage.isCardColorVisible());

        workModePage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        Poller.waitUntilTrue(workModePage.isCardColorVisible());
    }
    
    @Test
    public void changePlanCardLayoutSettingShouldAffectPlanModeLayout()
    {
        //create a kanban board, make sure no extra fields displaying on plan mode cards
        long kanbanBoardId = clientUtils.createKanbanBoard("Test Enable KanPlan Board", ActiveSprintDataSet.PROJECT_ID);
        kanbanPlanModeResourceClient.autoConvertKanPlan(kanbanBoardId);
        KanbanPlanModePage kanbanPlanModePage = navigator.goToRapidBoardKanbanPlanMode(kanbanBoardId);
        Backlog backlog = kanbanPlanModePage.getBacklog();
        List<BacklogIssue> issues = backlog.getIssues();
        // allMatch is true for an empty stream, so this check also passes when the backlog has no
        // issues.
        assertThat(issues.stream().allMatch(issue -> issue.getExtraFields().isEmpty()), is(true));
        
        //set assignee field on plan mode and check plan mode cards
        page = navigator.gotoConfigureBoard(kanbanBoardId);
        CardLayoutPane cardLayoutPane = page.getTabs().getCardLayoutPane();
        cardLayoutPane.addField(RapidViewEditModel.CardLayoutFieldMode.PLAN,"assignee");
        
        kanbanPlanModePage = navigator.goToRapidBoardKanbanPlanMode(kanbanBoardId);
        backlog = kanbanPlanModePage.getBacklog();
        issues = backlog.getIssues();
        // Each card must now have at least one extra field, since get(0) throws otherwise, and the
        // first one's tooltip must start with Assignee.
        assertThat(issues.stream().allMatch(issue -> issue.getExtraFields()
                .get(0).getAttribute("data-tooltip").startsWith("Assignee")), is(true));
    }


    @Test
    public void couldEnableKanPlanByDraggingStatusToKanBanBacklogColumn()
    {
        long kanbanBoardId = clientUtils.createKanbanBoard("Test Enable KanPlan Board", ActiveSprintDataSet.PROJECT_ID);
        // Mapping statuses into the backlog column is what switches kanban plan mode on, which the
        // edit model flag read back below confirms.
        moveStatusFromFirstColumnToKanbanBacklogColumn(kanbanBoardId);

        RapidViewEditModel editModel = rapidViewConfigClient.getEditModel(kanbanBoardId).body;
        assertThat(editModel.isKanPlanEnabled, is(true));

        // assert user could visit kanplan
        KanbanPlanModePage kanbanPlanModePage = navigator.goToRapidBoardKanbanPlanMode(kanbanBoardId);
        assertThat(kanbanPlanModePage.isAt().now(), is(true));
        
        // remove the rapid view again
        rapidViewClient.deleteView(kanbanBoardId);
    }

    @Test
    public void ifScrumThenEpicSwitchShouldNotBePresent()
    {
        // The epic toggle must be absent on the scrum board both for the default user and after
        // logging in as notadmin.
        page = navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilFalse(columnsPane.isKanbanEpicsTogglePresent());
        
        login("notadmin");
        
        page = navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilFalse(columnsPane.isKanbanEpicsTogglePresent());
    }

    @Test
    public void ifKanbanThenEpicSwitchShouldNotBePresent()
    {  
        // A kanban board without kanban plan mode, shared with everyone who can browse the project
        // so notadmin can open its configuration.
        Long boardId = createKanbanBoardSharedWithUsersThatCanBrowseProject();
        
        page = navigator.gotoConfigureBoard(boardId);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilFalse(columnsPane.isKanbanEpicsTogglePresent());
        
        login("notadmin");
        
        page = navigator.gotoConfigureBoard(boardId);
        columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilFalse(columnsPane.isKanbanEpicsTogglePresent());
    }

    @Test
    public void ifKanplanAndNotBoardAdminThenEpicSwitchShouldBeReadOnly()
    {
        Long boardId = createKanbanBoardSharedWithUsersThatCanBrowseProject();
        // Kanban plan mode is enabled before switching users, so notadmin sees the toggle in
        // read-only form.
        moveStatusFromFirstColumnToKanbanBacklogColumn(boardId);
        
        login("notadmin");
        
        page = navigator.gotoConfigureBoard(boardId);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilTrue(columnsPane.isKanbanEpicsToggleReadonly());
    }
    
    @Test
    public void ifKanplanAndBoardAdminThenEpicSwitchShouldBeEditable()
    {
        // Created and configured without switching users, so the toggle is expected to be
        // editable.
        long kanbanBoardId = clientUtils.createKanbanBoard("Test Enable KanPlan Board", ActiveSprintDataSet.PROJECT_ID);
        moveStatusFromFirstColumnToKanbanBacklogColumn(kanbanBoardId);

        page = navigator.gotoConfigureBoard(kanbanBoardId);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        Poller.waitUntilFalse(columnsPane.isKanbanEpicsToggleReadonly());
    }

    @Test
    public void shouldBePresentDaysInColumnConfigWhenGlobalDaysInColumnEnabled()
    {
        // The global days-in-column feature is switched before the configuration page loads so the
        // columns pane reflects it.
        featuresClient.postDaysInColumnToggle(true);
        navigator.gotoConfigureBoard(SCRUM.id);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        assertThat("Days In Column configuration checkbox should be present", columnsPane.isDaysInColumnPresent(), is(true));
    }

    @Test
    public void shouldNotBePresentDaysInColumnConfigWhenGlobalDaysInColumnDisabled()
    {
        // Same as the enabled case with the feature switched off, so the checkbox must be missing.
        featuresClient.postDaysInColumnToggle(false);
        navigator.gotoConfigureBoard(SCRUM.id);
        ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        assertThat("Days In Column configuration checkbox should not be present", columnsPane.isDaysInColumnPresent(), is(false));
    }

    // Index 0 of the mapped columns is treated as the kanban backlog column and index 1 as the
    // first board column, so the board needs at least two. If column 1 holds To Do and In Review,
    // after the PUT the backlog column holds both and column 1 holds none, replacing whatever the
    // backlog column held before.
    private void moveStatusFromFirstColumnToKanbanBacklogColumn(long boardId)
    {
        RapidViewEditModel editModel =  rapidViewConfigClient.getEditModel(boardId).body;
        List<RapidListConfig.Column> columns = editModel.rapidListConfig.mappedColumns;
        RapidListConfig.Column kanbanBacklogColumn = columns.get(0);
        RapidListConfig.Column firstColumn = columns.get(1);
        kanbanBacklogColumn.mappedStatuses = firstColumn.mappedStatuses;
        firstColumn.mappedStatuses = newArrayList();
        rapidViewConfigClient.putRapidListConfig(editModel.rapidListConfig);
    }
    
    private Long createKanbanBoardSharedWithUsersThatCanBrowseProject()
    {
        // The share string takes the type "project" and the data set's project id in place of %d,
        // which needs an integer id; the JQL limits the board to project PRO.
        return createKanbanBoardAsUserWithJql("admin", "Kanban Board", "project = PRO",
                format("[{type=\"%s\", param1=\"%d\"}]", "project", ActiveSprintDataSet.PROJECT_ID));
    }
}
