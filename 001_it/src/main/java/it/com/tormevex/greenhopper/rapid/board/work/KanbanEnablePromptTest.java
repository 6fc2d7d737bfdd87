/*
 * Browser tests check when a new Kanban board on the EMPTY project shows the KanPlan enable
 * prompt, and what happens when the prompt is dismissed or used to auto-convert. Before the class
 * runs, 19 issues are created in the project. Each test gets a new board with no swimlanes, and
 * removeBoard deletes that board and any issue the test created. With only the class-level issues
 * no prompt is expected. The other tests each add one issue and expect the prompt, then check the
 * column count, the acknowledgement banner, a follow-up flag or whether the prompt reappears.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.matchers.OptionalMatchers;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.elements.AuiFlag;
import com.atlassian.jira.pageobjects.elements.GlobalFlags;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanConvertDialog;
import com.atlassian.webdriver.greenhopper.component.rapid.board.kanplan.KanPlanEnablePrompt;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ColumnsPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.SwimlaneStrategy;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.text.MessageFormat;
import java.util.Optional;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

@RestoreOnce ("test-data.zip")
public class KanbanEnablePromptTest extends AbstractGreenHopperWebTest
{
    private static final String PROJECT_KEY = "EMPTY";
    private static final Long PROJECT_ID = DefaultDataSet.Projects.EMPTY_PROJECT_ID;

    // Number of issues created once before the class; tests that expect the prompt create one more
    // on top of these.
    private static final int DONT_SHOW_DIALOG_ISSUE_LIMIT = 19;
    @Inject
    private AUIFlags flags;

    @Inject protected PageBinder pageBinder;
    // Static so the static beforeClass and createIssue methods can use it.
    @Inject private static ClientUtils clientUtils;
    @Inject private RapidViewConfigClient rapidViewConfigClient;
    // Id of the board made for the current test by createBoard and deleted by removeBoard.
    private long boardId;
    // Key of the issue created by the current test, if any; removeBoard deletes it.
    private String createdIssueKey;

    @BeforeClass
    public static void beforeClass()
    {
        createIssues(DONT_SHOW_DIALOG_ISSUE_LIMIT);
    }

    @Before
    public void createBoard()
    {
        boardId = clientUtils.createKanbanBoard("boardName", PROJECT_ID);
        // The board is switched to no swimlanes right after it is created.
        rapidViewConfigClient.putSwimlaneStrategy(boardId, SwimlaneStrategy.NO_SWIMLANES.getValue());
    }

    @After
    public void removeBoard()
    {
        // Tests that create no issue leave this null, so nothing is deleted here for them.
        if (createdIssueKey != null)
        {
            clientUtils.deleteIssue(createdIssueKey);
        }
        deleteBoards(boardId);
    }

    @Test
    public void testDialogDoesNotShowWithTooFewIssues()
    {
        WorkMode workMode = goToBoard();
        Optional<KanPlanEnablePrompt> kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // with too few issues on the board the dialog should not be visible
        assertThat("Kanplan enable inline dialog should not have rendered", kanplanEnablePrompt, OptionalMatchers.none());
    }

    @Test
    @EnableAUIFlags
    public void testKanplanOnboardingHappyPath()
    {
        createdIssueKey = createIssue();
        WorkMode workMode = goToBoard();
        // Flags are closed before the prompt is looked for.
        flags.closeAllFlags();
        Optional<KanPlanEnablePrompt> kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // cool the dialog should now be visible
        assertThat("Kanplan enable inline dialog should have rendered", kanplanEnablePrompt, not(OptionalMatchers.none()));

        // now lets open the convert dialog
        KanPlanConvertDialog convertDialog = kanplanEnablePrompt.get().next();

        // Auto-converting returns a new work mode page object, which replaces the old one.
        workMode = convertDialog.autoConvert();

        Assert.assertThat("Should now only see two columns", workMode.getPool().getColumnCount(), is(2));
        // Called only for its binding; the returned banner is not used.
        workMode.getKanplanAcknowledgementBanner();
    }

    @Test
    @EnableAUIFlags
    public void testDialogNotShownWhenDismissed()
    {
        createdIssueKey = createIssue();
        WorkMode workMode = goToBoard();
        flags.closeAllFlags();
        Optional<KanPlanEnablePrompt> kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // cool the dialog should now be visible
        assertThat("Kanplan enable inline dialog should have rendered", kanplanEnablePrompt, not(OptionalMatchers.none()));

        // lets not select re-ordering but just dismiss the dialog
        kanplanEnablePrompt.get().dismiss();
        workMode = goToBoard();
        kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // and we should no longer be able to see the KanPlan enablement dialog
        assertThat("Kanplan enable inline dialog should not have rendered", kanplanEnablePrompt, OptionalMatchers.none());
    }

    @EnableAUIFlags
    @Test
    public void testFlagDisplayedWhenDialogueDismissed()
    {
        createdIssueKey = createIssue();
        WorkMode workMode = goToBoard();
        flags.closeAllFlags();
        Optional<KanPlanEnablePrompt> kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // cool the dialog should now be visible
        assertThat("Kanplan enable inline dialog should have rendered", kanplanEnablePrompt, not(OptionalMatchers.none()));

        // lets not select re-ordering but just dismiss the dialog
        kanplanEnablePrompt.get().dismiss();

        // The dismiss flag is found by its English text and must be of INFO type.
        AuiFlag flag = assertProperFlagIsPresent("gh.boards.kanplan.inlinedialog.dismiss.flag", AuiFlag.Type.INFO);

        // click the link with that should bring us to the column order screen
        flag.getFlagElement().find(By.tagName("a")).click();

        // binding checks that the columns configuration has been reached
        pageBinder.bind(ColumnsPane.class);
    }

    @EnableAUIFlags
    @Test
    public void testFlagDisplayedAfterAutoconversion()
    {
        createdIssueKey = createIssue();
        WorkMode workMode = goToBoard();
        flags.closeAllFlags();
        Optional<KanPlanEnablePrompt> kanplanEnablePrompt = workMode.getKanplanEnablePrompt();

        // cool the dialog should now be visible
        assertThat("Kanplan enable inline dialog should have rendered", kanplanEnablePrompt, not(OptionalMatchers.none()));

        // now lets open the convert dialog
        KanPlanConvertDialog convertDialog = kanplanEnablePrompt.get().next();

        workMode = convertDialog.autoConvert();

        Assert.assertThat("Should now only see two columns", workMode.getPool().getColumnCount(), is(2));
        workMode.getKanplanAcknowledgementBanner();

        assertProperFlagIsPresent("gh.boards.kanplan.autoconvert.success", AuiFlag.Type.SUCCESS);
    }

    // Calls createIssue issueCount times; a count of zero or less creates nothing.
    private static void createIssues(int issueCount)
    {
        for (int i=0; i < issueCount; i++) {
            createIssue();
        }
    }

    // Creates a Story in the EMPTY project with a fixed summary and returns only its key.
    private static String createIssue()
    {
        return clientUtils.createIssue("Story", PROJECT_KEY, "scrummary").key;
    }

    // Opens this test's board and returns its work mode.
    private WorkMode goToBoard()
    {
        // this guy will just wait until the page has loaded.
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(boardId);
        return rapidBoardPage.getWorkMode();
    }

    private GlobalFlags getGlobalFlags()
    {
        return pageBinder.bind(GlobalFlags.class);
    }

    // Builds the flag text from the English translation of the key and finds the flag with exactly
    // that text. It asserts that such a flag exists and has the given type, and returns it. Two
    // empty strings are passed to MessageFormat, so any {0} or {1} in the translation becomes
    // empty, e.g. "Go to {0}columns{1}" becomes "Go to columns".
    private AuiFlag assertProperFlagIsPresent(String i18nKey, AuiFlag.Type flagType)
    {
        String expectedMessage = MessageFormat.format(
                // escape single quotes so that MessageFormat keeps them
                backdoor().i18n().getText(i18nKey, "en_US").replaceAll("'", "''"), "", ""
        );

        AuiFlag flag = getGlobalFlags().getFlagWithText(expectedMessage);

        // The failure message shows both the key and the text searched for.
        assertThat(String.format("Could not find a flag with message: %s (%s)", i18nKey, expectedMessage), flag, notNullValue());

        assertThat("Incorrect flag type", flag.getType(), is(flagType));
        return flag;
    }

}
