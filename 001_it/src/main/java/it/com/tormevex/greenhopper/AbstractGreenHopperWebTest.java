package it.com.tormevex.greenhopper;

import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.StatisticsField;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.functest.framework.backdoor.IndexingControl;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.framework.util.TimedQueryFactory;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.webtest.webdriver.util.AUIBlanket;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.PropertiesBasedTimeouts;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.pageobjects.util.InjectingTestedProducts;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.rapid.board.report.ReportMode;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.atlassian.webdriver.greenhopper.util.PageTypeDetector;
import com.atlassian.webdriver.greenhopper.util.rules.WebTestClassRules;
import com.atlassian.webdriver.greenhopper.util.rules.WebTestMethodRules;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.annotation.WindowSize;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;
import com.google.inject.Inject;

import it.com.tormevex.gadgets.pages.AddGadgetDialog;
import it.com.tormevex.gadgets.pages.Gadget;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for WebDriver tests against a single JIRA instance; the product, driver and navigator
 * are static so one browser session and its page state carry over from one test to the next.
 */
@TestedProductClass (JiraTestedProduct.class)
@RunWith (ProductContextRunner.class)
@WindowSize (width = 1024, height = 1000)
public abstract class AbstractGreenHopperWebTest
{
    private Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected static JiraTestedProduct jira;

    @Inject
    protected static AtlassianWebDriver webDriver;

    @Inject
    protected static GreenHopperNavigator navigator;

    @Inject
    protected PageTypeDetector pageTypeDetector;

    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    protected PageElementFinder finder;

    @Inject
    TimedQueryFactory queryFactory;

    @Inject
    protected PageBinder binder;

    @Inject
    private AUIBlanket auiBlanket;

    @Rule
    public TestRule setup = WebTestMethodRules.createRules(jira, webDriver);

    @Inject
    @ClassRule
    public static WebTestClassRules classRules;

    private static Backdoor backdoor;
    protected FeaturesClient featuresClient;
    protected PlanningModeClient planningMode;

    @BeforeClass
    public static void setupClass()
    {
        final PropertiesBasedTimeouts timeouts = PropertiesBasedTimeouts.fromClassPath("pageobjects-timeouts.properties");
        InjectingTestedProducts.asConfigurableInjectionContext(jira).configure().addSingleton(Timeouts.class, timeouts).finish();
        // Set after the injection context is configured, so the first test of every class
        // navigates afresh instead of trusting page state left over from an earlier class.
        isFirstTest = true;
    }

    @Before
    public void prepare()
    {
        final IndexingControl indexingControl = new IndexingControl(getEnvironmentData());
        IndexingControl.IndexingProgress inBackgroundProgress = indexingControl.getInBackgroundProgress();

        // Blocks until background indexing has finished, so the boards and searches used by the
        // test see up-to-date data.
        inBackgroundProgress.waitForCompletion();

        login();
        // Local storage is cleared after login, because clearLocalStorage may itself open the
        // login page.
        clearLocalStorage();

        featuresClient = new FeaturesClient(getEnvironmentData());
        planningMode = new PlanningModeClient(getEnvironmentData());
        // The sprint goal onboarding is dismissed on every test, so its dialog does not cover plan
        // mode elements.
        planningMode.closeSprintGoalOnboarding();
    }

    @After
    public void tearDown() {
        // From the second test onward, the prepare methods may reuse the page the previous test
        // left open.
        isFirstTest = false;
    }

    protected void login()
    {
        jira.quickLoginAsSysadmin();
    }

    protected static void login(String username)
    {
        jira.quickLogin(username, username);
    }

    protected static void logOut()
    {
        jira.logout();
    }

    protected void clearLocalStorage()
    {
        final String baseUrl = jira.getProductInstance().getBaseUrl();
        String currentUrl = jira.getTester().getDriver().getDriver().getCurrentUrl();

        // need to go to some url in our domain, otherwise following script will fail
        if (!StringUtils.contains(currentUrl, baseUrl)) {
            jira.gotoLoginPage();
        }

        // Local storage belongs to an origin, so this script only clears JIRA's data when the
        // browser is on the base URL.
        jira.getTester().getDriver().executeScript("localStorage.clear();");
    }

    protected void log(String msg, Object... params)
    {
        log.info(String.format(msg, params));
    }

    public static Backdoor backdoor()
    {
        // Created lazily and kept in a static field, so it is shared by all tests in the JVM.
        if (backdoor == null)
        {
            backdoor = new Backdoor(getEnvironmentData());
        }
        return backdoor;
    }

    public static JIRAEnvironmentData getEnvironmentData()
    {
        return jira.environmentData();
    }

    // A second @After method; JUnit gives no fixed order between it and tearDown. It fails any
    // test that leaves the ghx-exception-wrapper element on the page, and logs that element's
    // markup first.
    @After
    public void checkForJSErrors()
    {
        final boolean jsErrorsExist = jira.getTester().getDriver().elementExists(By.className("ghx-exception-wrapper"));

        if (jsErrorsExist)
        {
            WebElement exceptionContainer = jira.getTester().getDriver().findElement(By.className("ghx-exception-wrapper"));
            log.error(exceptionContainer.getAttribute("innerHTML"));
        }

        MatcherAssert.assertThat("There should be no JavaScript errors on the page.", jsErrorsExist, Matchers.is(false));
    }

    /**
     * Prepares the 'scrum plan mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on.
     * </p>
     * Note: this method will not perform a 'page refresh' if the browser is
     * currently pointing at the <b>Scrum Plan Mode</b> page for the corresponding view.
     *
     * @return A configured and manipulable {@link ScrumPlanModePage}.
     */
    protected ScrumPlanModePage prepareScrumPlanMode(String boardName, Long boardId)
    {
        // A page that is already open is reused only when this is not the first test of the class,
        // the browser is in plan mode and the board name matches; anything else forces a full
        // navigation.
        if (isFirstTest || !pageTypeDetector.isPlanMode() || !pageTypeDetector.isOnBoard(boardName)) {
            return goToScrumPlanMode(boardId);
        }

        return navigator.bind(ScrumPlanModePage.class);
    }

    /**
     * Go to 'scrum plan mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on. Since this method provides
     * Scrum's {@link com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage}, will try to
     * navigate to {@link com.atlassian.webdriver.greenhopper.page.RapidBoardPage} first
     * and then to {@link com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage}
     *
     * @return A configured and manipulable {@link com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage}.
     */

    protected ScrumPlanModePage goToScrumPlanMode(Long boardId) {
        return getRapidBoardPage(boardId).getScrumPlanMode();
    }

    /**
     * Prepares the 'kanban plan mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on.
     * </p>
     * Note: this method will not perform a 'page refresh' if the browser is
     * currently pointing at the <b>Kanban Plan Mode</b> page for the corresponding view.
     *
     * @return A configured and manipulable {@link KanbanPlanModePage}.
     */
    protected KanbanPlanModePage prepareKanbanPlanMode(String boardName, Long boardId)
    {
        if (isFirstTest || !pageTypeDetector.isPlanMode() || !pageTypeDetector.isOnBoard(boardName)) {
            return goToKanbanPlanMode(boardId);
        }

        return navigator.bind(KanbanPlanModePage.class);
    }

    /**
     * Go to 'kanban plan mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on. Since this method provides
     * Kanban's {@link com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage}, will try to
     * navigate to {@link com.atlassian.webdriver.greenhopper.page.RapidBoardPage} first
     * and then to {@link com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage}
     *
     * @return A configured and manipulable {@link com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage}.
     */

    protected KanbanPlanModePage goToKanbanPlanMode(Long boardId) {
        return getRapidBoardPage(boardId).getKanbanPlanMode();
    }

    /**
     * Prepares the 'work mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on.
     * </p>
     * Note: this method will not perform a 'page refresh' if the browser is
     * currently pointing at the <b>Work Mode</b> page for the corresponding view.
     *
     * @return A configured and manipulable {@link WorkMode}.
     */
    protected WorkMode prepareWorkMode(String boardName, Long boardId)
    {
        if (isFirstTest || !pageTypeDetector.isWorkMode() || !pageTypeDetector.isOnBoard(boardName)) {
            return goToWorkMode(boardId);
        }
        return navigator.bind(WorkMode.class);
    }

    /**
     * Go to 'work mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on. Since this method provides
     * {@link WorkMode}, will try to navigate
     * to {@link com.atlassian.webdriver.greenhopper.page.RapidBoardPage} first
     * and then to {@link WorkMode}
     *
     * @return A configured and manipulable {@link WorkMode}.
     */
    protected WorkMode goToWorkMode(Long boardId) {
        return getRapidBoardPage(boardId).getWorkMode();
    }

    /**
     * Prepares the report mode page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on.
     * </p>
     * Note: this method will not perform a 'page refresh' if the browser is
     * currently pointing at the <b>Report Mode (Charts) page</b> for the corresponding view.
     *
     * @return A configured and manipulable {@link ReportMode}.
     */
    protected ReportMode prepareReportMode(String boardName, Long boardId)
    {
        return prepareReportMode(boardName, boardId, false);
    }

    /**
     * Prepares the report mode page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way through the other pages it takes
     * to get to the element(s) they wish to assert on.
     * </p>
     * Note: this method will not perform a 'page refresh' if the browser is
     * currently pointing at the <b>Report Mode (Charts) page</b> for the corresponding view.
     *
     * @param refresh this is a param to force a page refresh
     * @return A configured and manipulable {@link ReportMode}.
     */
    protected ReportMode prepareReportMode(String boardName, Long boardId, boolean refresh)
    {
        // Unlike the other prepare methods, the report mode check is a timed query evaluated once
        // with now(), and a true refresh flag always forces navigation.
        if (refresh || isFirstTest || !pageTypeDetector.isReportMode().now() || !pageTypeDetector.isOnBoard(boardName)) {
            return goToReportMode(boardId);
        }
        return navigator.bind(ReportMode.class);
    }

    /**
     * Go to 'report mode' page for test experimentation. This is done
     * to improve test suite speed, as not every test may wish to navigate
     * from the 'rapid boards' page all the way to {@link ReportMode}.
     * <br>
     * Will try to navigate to {@link com.atlassian.webdriver.greenhopper.page.RapidBoardPage} first
     * and then to {@link ReportMode}
     *
     * @return A configured and manipulable {@link ReportMode}.
     */
    protected ReportMode goToReportMode(Long boardId)
    {
        return getRapidBoardPage(boardId).getReportMode();
    }

    /**
     * Get rapid board page by id. If 'reindex' message detected, will try to dismiss it, once it succeeded or
     * reached maximum attempts, will return {@link RapidBoardPage} instance back.
     *
     * @return A configured and manipulable {@link com.atlassian.webdriver.greenhopper.page.RapidBoardPage}.
     */
    protected RapidBoardPage getRapidBoardPage(Long boardId)
    {
        // Reloads the board up to five times while the reindex message is showing. After five
        // failures the assertion below fails the test, so callers never get a page that still
        // shows the message.
        RapidBoardPage rapidBoardPage = null;
        int reindexCount = 0;
        int maxAttempts = 5;
        // The pre-increment means reindexCount runs 1 to 5 inside the loop and is 6 when the loop
        // ends, so the failure message reports one more attempt than was made.
        while (++reindexCount <= maxAttempts)
        {
            rapidBoardPage = navigator.gotoRapidBoard(boardId);
            if (!rapidBoardPage.hasReindexMessage())
            {
                return rapidBoardPage;
            }
            log.error(String.format("Detected reindex message on rapid board page. Attempt %d...", reindexCount));
        }
        // rapidBoardPage is always set after the first pass of the loop, so this check holds
        // whenever maxAttempts is at least 1.
        if (rapidBoardPage != null)
        {
            MatcherAssert.assertThat("Failed to dismiss the reindex message present on the RapidBoardPage after " + reindexCount + " attempts",
                    rapidBoardPage.hasReindexMessage(), Matchers.is(false));
        }

        return rapidBoardPage;
    }

    /**
     * This method flags the current page, so later we can tell if we've just got a page refresh, or if we've navigated
     * only dynamically on the page. Use this method in conjunction with `isPageFlagged` to check if the current page
     * was a refresh.
     *
     * @return Returns a UUID representing the flag. Will need this to match in `isPageFlagged`.
     */
    protected String flagCurrentPage() {
        final String pageUUID = UUID.randomUUID().toString();

        // A page reload wipes out the window property, while changes made in place by scripts keep
        // it. A matching UUID later therefore means no reload happened.
        jira.getTester().getDriver().executeScript("window.__page_uuid_flag='" + pageUUID + "'");
        return pageUUID;
    }

    /**
     * Checks the current flag. See `flagCurrentPage` for usage.
     */
    protected boolean isPageFlagged(final String uuid) {
        // Returns false both after a reload and when the property was never set, because strict
        // equality with the UUID string fails on undefined.
        return (boolean) jira.getTester().getDriver().executeScript("return window.__page_uuid_flag==='" + uuid + "'");
    }

    protected void deleteBoards(Long... ids) {
        for(Long id : ids) {
            rapidViewClient.deleteView(id);
        }
    }

    // The "none_" style ids name the statistic a column constraint is based on. The static blocks
    // fill them in once, when the class is loaded.
    public static final StatisticsField COLUMN_CONSTRAINT_NONE = new StatisticsField();

    static {
        COLUMN_CONSTRAINT_NONE.id = "none_";
    }

    public static final StatisticsField COLUMN_CONSTRAINT_ISSUE_COUNT = new StatisticsField();

    static {
        COLUMN_CONSTRAINT_ISSUE_COUNT.id = "issueCount_";
    }

    public static final StatisticsField COLUMN_CONSTRAINT_ISSUE_COUNT_EXCL_SUBTASKS = new StatisticsField();

    static {
        COLUMN_CONSTRAINT_ISSUE_COUNT_EXCL_SUBTASKS.id = "issueCountExclSubs_";
    }

    // The JQL is used as both the filter's query and its name, so two boards created with the same
    // JQL get filters with the same name.
    protected Long createKanbanBoardAsUserWithJql(String username, String boardname, String jql) {
        Long filterId = createFilter(username, jql, jql);
        return createKanbanBoard(filterId, boardname, username);
    }

    protected Long createKanbanBoardAsUserWithJql(String username, String boardname, String jql, String shareString) {
        // The JQL is passed three times, as the query, the name and the description, followed by
        // the share setting.
        String filterId = backdoor().searchRequests().createFilter(username, jql, jql, jql, shareString);
        Long filter = Long.valueOf(filterId);
        return createKanbanBoard(filter, boardname, username);
    }

    protected Long createScrumBoardAsUserWithJql(String username, String boardname, String jql) {
        Long filterId = createFilter(username, jql, jql);
        return createScrumBoard(filterId, boardname, username);
    }

    private Long createFilter(String username, String jql, String name) {
        String filterId = backdoor().searchRequests().createFilter(username, jql, name, name);
        return Long.valueOf(filterId);
    }
    
    private Long createKanbanBoard(Long filterId, String name, String username) {
        // Switches the REST client's user, so the board is created and owned by that user. The
        // switch stays in effect for later rapidViewClient calls, deleteBoards included.
        rapidViewClient.loginAs(username);

        return ResponseStatusCodeMatcher.assertOk(rapidViewClient.postCreateViewAdvanced(new CreateAdvancedRequest()
                .filterId(filterId).name(name).methodology("KANBAN"))).id;
    }

    private Long createScrumBoard(Long filterId, String name, String username) {
        rapidViewClient.loginAs(username);

        return ResponseStatusCodeMatcher.assertOk(rapidViewClient.postCreateViewAdvanced(new CreateAdvancedRequest()
                .filterId(filterId).name(name).methodology("SCRUM"))).id;
    }

    /**
     * Creates a new dashboard of the admin's, favourite and editable, and answers its id.
     */
    protected int createDashboard()
    {
        return backdoor().dashboard().createDashboard("admin", "Dashboard " + UUID.randomUUID(), "description", null, true, true).getId().intValue();
    }

    /**
     * Opens the dashboard, adds the gadget with this title through the add-gadget dialog, and binds
     * the gadget once the dashboard is bound again.
     */
    protected <G extends Gadget> G addGadgetToDashboard(int dashboardId, Class<G> gadgetClass, String gadgetTitle)
    {
        AddGadgetDialog addGadgetDialog = binder.navigateToAndBind(DashboardPage.class, dashboardId).gadgets().openAddGadgetDialog();
        // Loads the full gadget list first, so that adding by title finds gadgets not shown at first.
        addGadgetDialog.loadAllVisibleGadgets();
        addGadgetDialog.addGadget(gadgetTitle);
        addGadgetDialog.simpleClose();
        auiBlanket.waitUntilClosed();
        return binder.bind(DashboardPage.class, dashboardId).gadgets().getByTitle(gadgetClass, gadgetTitle);
    }

    protected <G extends Gadget> G createDashboardAndAddGadget(Class<G> gadgetClass, String gadgetTitle)
    {
        return addGadgetToDashboard(createDashboard(), gadgetClass, gadgetTitle);
    }

    /**
     * Asserts that an analytics event for the given name is found. Verifies that each of the given properties (if any) are
     * matched in the event.
     * This does not assert anything about other analytics events for the same name, or about any properties not
     * asserted against.
     */
    protected void assertAnalyticsEvent(final String name, @Nullable Map<String, Object> expectedProperties) {
        // Polls until at least one event with this name has been recorded. Only the first match is
        // checked, and each expected entry must appear among its properties, so extra properties
        // are ignored.
        List<Map> events = Poller.waitUntil(queryFactory.forSupplier(() -> backdoor().analyticsEventsControl().matchEvents(name)),
                Matchers.not(Matchers.emptyIterable()));
        Map actualProperties = ((Map) events.get(0).get("properties"));
        // When expectedProperties is null, the method only asserts that an event exists.
        if (expectedProperties != null) {
            expectedProperties.entrySet().forEach(
                    entry -> MatcherAssert.assertThat(entry, Matchers.isIn(actualProperties.entrySet())));
        }
    }

    /**
     * This is true until first test gets to prepare page on page object. If page object state has not been changed, the next test can reuse it as is.
     */
    private static boolean isFirstTest = false;
}
