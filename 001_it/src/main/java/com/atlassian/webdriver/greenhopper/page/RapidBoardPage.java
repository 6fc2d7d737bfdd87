/*
 * Page object for a board at RapidBoard.jspa, addressed by board id, project key, or both, plus an
 * optional view parameter that subclasses can supply. Binding waits for the board or a reindex
 * message, then waits for the busy indicator unless the message shows. The mode getters share one
 * flow: switchMode types the mode's shortcut if the mode's container is hidden, waits for that
 * container and the busy indicator, and then the mode's page object is bound. BoardToolButtons
 * lists the header tool buttons by their trimmed text.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.GlobalSidebar;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.component.ViewActions;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.dialog.ReleaseIssuesDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.JiraDialogs;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.page.kanplan.KanbanBacklogPromoPage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The board page (RapidBoard.jspa) in any of its modes: plan, work and report.
 */
public class RapidBoardPage extends AbstractGreenHopperPage
{
    public static final String BOARD_ID = "ghx-rabid";
    public static final String WORK_MODE_ID = "ghx-work";
    public static final String PLAN_MODE_ID = "ghx-plan";
    public static final String REPORT_MODE_ID = "ghx-report";
    public static final String REINDEX_MESSAGE_ID = "ghx-reindex-message";
    /**
     * Finds the rapidView query parameter, e.g. ?projectKey=X&rapidView=42 yields 42.
     */
    private static final Pattern RAPID_VIEW_PARAM = Pattern.compile("[?&]rapidView=(\\d+)");

    /**
     * Either field may be null; getUrl leaves out any null parameter.
     */
    protected final Long rapidViewId;
    protected final String projectKey;

    public RapidBoardPage()
    {
        this(null, null);
    }

    public RapidBoardPage(Long rapidViewId)
    {
        this(rapidViewId, null);
    }

    public RapidBoardPage(Long rapidViewId, String projectKey)
    {
        this.rapidViewId = rapidViewId;
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl()
    {
        final StringBuilder url = new StringBuilder("/secure/RapidBoard.jspa");
        // Starts as '?' and becomes '&' after the first parameter. For example, id 7, key ABC and
        // view v give /secure/RapidBoard.jspa?rapidView=7&projectKey=ABC&view=v, and with nothing
        // set only the bare path remains.
        char separator = '?';
        if (rapidViewId != null)
        {
            url.append(separator).append("rapidView=").append(rapidViewId);
            separator = '&';
        }
        if (projectKey != null)
        {
            url.append(separator).append("projectKey=").append(projectKey);
            separator = '&';
        }
        final String view = getViewParameter();
        if (view != null)
        {
            url.append(separator).append("view=").append(view);
        }
        return url.toString();
    }

    /** The view the address opens: none for work mode. */
    protected String getViewParameter()
    {
        // Returning null adds no view parameter; a subclass can return a value to open another
        // mode.
        return null;
    }

    @WaitUntil
    public void waitForBoard()
    {
        // Loaded once a mode shows its content, or the host asks for a reindex instead.
        Poller.waitUntilTrue(Conditions.or(
                elementFinder.find(By.id(BOARD_ID)).timed().isVisible(),
                elementFinder.find(By.id(REINDEX_MESSAGE_ID)).timed().isPresent()));
        // When the reindex message shows there is no board loading, so the busy-indicator wait is
        // skipped.
        if (!hasReindexMessage())
        {
            doWait();
        }
    }

    /** Waits until the board has finished loading or saving (its busy indicator is gone). */
    public void doWait()
    {
        // Matches the board container while it has ghx-loading, or any throbber; the wait passes
        // once none of them is visible.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector("#" + BOARD_ID + ".ghx-loading, .ghx-throbber")).timed().isVisible());
    }

    public boolean hasReindexMessage()
    {
        return elementFinder.find(By.id(REINDEX_MESSAGE_ID)).isPresent();
    }

    public Long getBoardIdFromUrl()
    {
        final Matcher matcher = RAPID_VIEW_PARAM.matcher(driver.getCurrentUrl());
        // Returns null when the current address has no numeric rapidView parameter.
        return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
    }

    /** Types the shortcut's keys into the page, as a user would outside any field. */
    public void typeKeyboardShortcut(KeyboardShortcut shortcut)
    {
        typeShortcutKeys(shortcut.getKeys());
    }

    public WorkMode getWorkMode()
    {
        switchMode(WORK_MODE_ID, KeyboardShortcut.WORK_MODE);
        return pageBinder.bind(WorkMode.class);
    }

    public ReportMode getReportMode()
    {
        switchMode(REPORT_MODE_ID, KeyboardShortcut.REPORT_MODE);
        return pageBinder.bind(ReportMode.class);
    }

    public ScrumPlanModePage getScrumPlanMode()
    {
        switchMode(PLAN_MODE_ID, KeyboardShortcut.PLAN_MODE);
        // Plan mode page objects receive this page's board id, which is null after the constructor
        // without arguments.
        return pageBinder.bind(ScrumPlanModePage.class, rapidViewId);
    }

    public KanbanPlanModePage getKanbanPlanMode()
    {
        switchMode(PLAN_MODE_ID, KeyboardShortcut.PLAN_MODE);
        return pageBinder.bind(KanbanPlanModePage.class, rapidViewId);
    }

    /** The blank state plan mode shows on a kanban board without a backlog. */
    public KanbanBacklogPromoPage getKanPlanBlankState(int blankState)
    {
        // Only types the shortcut when plan mode is hidden, without switchMode's waits for the
        // plan container and the busy indicator.
        if (!elementFinder.find(By.id(PLAN_MODE_ID)).isVisible())
        {
            typeKeyboardShortcut(KeyboardShortcut.PLAN_MODE);
        }
        return pageBinder.bind(KanbanBacklogPromoPage.class, blankState);
    }

    /** Switches the board to the mode, through the mode's keyboard shortcut, unless it shows it already. */
    protected void switchMode(String modeId, KeyboardShortcut shortcut)
    {
        final PageElement mode = elementFinder.find(By.id(modeId));
        if (!mode.isVisible())
        {
            typeKeyboardShortcut(shortcut);
            // Waits for the container after typing the shortcut, because the mode switch is not
            // immediate.
            Poller.waitUntilTrue(mode.timed().isVisible());
        }
        // Runs even when the mode was already showing, so a board that is still loading is waited
        // on before the mode is bound.
        doWait();
    }

    public Pool getPool()
    {
        return pageBinder.bind(Pool.class);
    }

    public RapidBoard getRapidBoard()
    {
        return pageBinder.bind(RapidBoard.class);
    }

    public JiraDialogs getJiraDialogs()
    {
        return pageBinder.bind(JiraDialogs.class);
    }

    public Sidebar getSidebar()
    {
        return pageBinder.bind(Sidebar.class);
    }

    public Sidebar getSidebar(String projectKey)
    {
        return pageBinder.bind(Sidebar.class, projectKey);
    }

    public GlobalSidebar getGlobalSidebar()
    {
        return pageBinder.bind(GlobalSidebar.class);
    }

    public ViewActions getViewActions()
    {
        return pageBinder.bind(ViewActions.class);
    }

    public BoardToolButtons getBoardToolButtons()
    {
        return pageBinder.bind(BoardToolButtons.class);
    }

    /** The newest message (flag) the board shows after an action: success, warning or error. */
    public PageElement getGlobalMessage()
    {
        final By flags = By.cssSelector("#aui-flag-container .aui-flag");
        // Waits until at least one flag shows, then keeps the last visible flag in page order.
        Poller.waitUntilTrue(elementFinder.find(flags).timed().isVisible());
        PageElement newest = null;
        for (PageElement flag : elementFinder.findAll(flags))
        {
            if (flag.isVisible())
            {
                newest = flag;
            }
        }
        return newest;
    }

    public PageElement getCompleteSprintButton()
    {
        return elementFinder.find(By.id("ghx-complete-sprint"));
    }

    /** True while the cards show their card colour strip. */
    public TimedCondition isCardColorVisible()
    {
        return elementFinder.find(By.className("ghx-grabber")).timed().isVisible();
    }

    public QuickCreateIssueDialog openCreateIssueDialog()
    {
        elementFinder.find(By.id("create_link")).click();
        return pageBinder.bind(QuickCreateIssueDialog.class);
    }

    public ReleaseIssuesDialog openReleaseDialog()
    {
        final PageElement release = elementFinder.find(By.id("ghx-release"));
        // Waits for visibility before clicking, since WebDriver refuses to click an element that
        // is not visible.
        Poller.waitUntilTrue(release.timed().isVisible());
        release.click();
        return pageBinder.bind(ReleaseIssuesDialog.class);
    }

    /** Opens "View all boards" from the boards menu of the header. */
    public ManageRapidViewsPage gotoViewAllBoards()
    {
        elementFinder.find(By.id("greenhopper_menu")).click();
        final PageElement viewAll = elementFinder.find(By.id("ghx-manageviews-mlink_lnk"));
        // The link is inside the boards menu, so it is only clicked once the opened menu shows it.
        Poller.waitUntilTrue(viewAll.timed().isVisible());
        viewAll.click();
        return pageBinder.bind(ManageRapidViewsPage.class);
    }

    /** The tool buttons of the board's header, one per section of board tools. */
    public static class BoardToolButtons
    {
        @Inject
        private PageElementFinder elementFinder;

        @WaitUntil
        public void waitForButtons()
        {
            // Binding waits until the tool bar is visible.
            Poller.waitUntilTrue(elementFinder.find(By.id("ghx-modes-tools")).timed().isVisible());
        }

        public List<String> getButtonNames()
        {
            final List<String> names = new ArrayList<>();
            // Matches both section buttons and dropdown triggers in page order; names are trimmed,
            // e.g. " Board " gives Board.
            for (PageElement button : elementFinder.find(By.id("ghx-modes-tools")).findAll(By.cssSelector(".js-board-tools-section-button, button.aui-dropdown2-trigger")))
            {
                names.add(button.getText().trim());
            }
            return names;
        }
    }
}
