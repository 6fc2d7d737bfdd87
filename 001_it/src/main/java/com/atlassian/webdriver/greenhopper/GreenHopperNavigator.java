package com.atlassian.webdriver.greenhopper;

import com.atlassian.jira.pageobjects.pages.admin.customfields.ViewCustomFields;
import com.atlassian.jira.pageobjects.pages.viewissue.MoveIssuePage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.ProductInstance;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.page.EpicReportPage;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;
import com.atlassian.webdriver.greenhopper.page.JiraSearchIssuesPage;
import com.atlassian.webdriver.greenhopper.page.KanbanPlanModePage;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.atlassian.webdriver.greenhopper.page.ProjectDefaultPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.atlassian.webdriver.greenhopper.page.ReportModePage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;
import com.atlassian.webdriver.greenhopper.page.SoftwareConfigPage;
import com.atlassian.webdriver.greenhopper.page.SprintReportPage;

import javax.inject.Inject;

/**
 * Opens the boards, their modes and reports, and the host's pages the tests start from, and binds
 * the page objects of the page that is open.
 */
public class GreenHopperNavigator
{
    @Inject
    private PageBinder pageBinder;

    @Inject
    private AtlassianWebDriver driver;

    @Inject
    private ProductInstance productInstance;

    /** Binds a page object to the page that is open now, without navigating. */
    public <P> P bind(Class<P> pageClass, Object... args)
    {
        // An empty argument list goes to the binder as a null array. This is the same form the
        // other calls pass with (Object[]) null.
        return pageBinder.bind(pageClass, args.length == 0 ? null : args);
    }

    public RapidBoardPage gotoRapidBoard(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(RapidBoardPage.class, rapidViewId);
    }

    /**
     * The project key goes to the page as a second argument, after the board id.
     */
    public RapidBoardPage gotoRapidBoard(Long rapidViewId, String projectKey)
    {
        return pageBinder.navigateToAndBind(RapidBoardPage.class, rapidViewId, projectKey);
    }

    /** The board page without a board id: the host opens the board last visited. */
    public RapidBoardPage gotoRecentRapidBoard()
    {
        // The cast passes null as the argument array itself, not as a single null argument.
        return pageBinder.navigateToAndBind(RapidBoardPage.class, (Object[]) null);
    }

    /** Opens a board address as given (absolute, or relative to the base URL) and binds the board. */
    public RapidBoardPage gotoRapidBoardByUrl(String url)
    {
        // The driver loads the page itself here, so the binder only binds and does not navigate.
        driver.get(absolute(url));
        return pageBinder.bind(RapidBoardPage.class, (Object[]) null);
    }

    public ScrumPlanModePage goToRapidBoardScrumPlanMode(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(ScrumPlanModePage.class, rapidViewId);
    }

    public KanbanPlanModePage goToRapidBoardKanbanPlanMode(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(KanbanPlanModePage.class, rapidViewId);
    }

    public ReportModePage goToRapidBoardReportMode(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(ReportModePage.class, rapidViewId);
    }

    public SprintReportPage goToSprintReportPage(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(SprintReportPage.class, rapidViewId);
    }

    public EpicReportPage goToEpicReportPage(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(EpicReportPage.class, rapidViewId);
    }

    public RapidViewConfigurationPage gotoConfigureBoard(Long rapidViewId)
    {
        return pageBinder.navigateToAndBind(RapidViewConfigurationPage.class, rapidViewId);
    }

    public ManageRapidViewsPage gotoManageRapidViewsPage()
    {
        return pageBinder.navigateToAndBind(ManageRapidViewsPage.class, (Object[]) null);
    }

    public SoftwareConfigPage gotoSoftwareConfigPage()
    {
        return pageBinder.navigateToAndBind(SoftwareConfigPage.class, (Object[]) null);
    }

    public ProjectDefaultPage gotoProjectDefaultPage(String projectKey)
    {
        return pageBinder.navigateToAndBind(ProjectDefaultPage.class, projectKey);
    }

    public GhViewIssuePage viewIssue(String issueKey)
    {
        return pageBinder.navigateToAndBind(GhViewIssuePage.class, issueKey);
    }

    /** The issue navigator, searching with the JQL (none when empty). */
    public JiraSearchIssuesPage gotoSearchPage(String jql)
    {
        return pageBinder.navigateToAndBind(JiraSearchIssuesPage.class, jql);
    }

    /** The administration page listing the custom fields. */
    public ViewCustomFields goToViewCustomFieldsPage()
    {
        return pageBinder.navigateToAndBind(ViewCustomFields.class, (Object[]) null);
    }

    /** The host's move issue wizard for the issue. */
    public MoveIssuePage gotoMoveIssuePage(String issueKey)
    {
        return pageBinder.navigateToAndBind(MoveIssuePage.class, issueKey);
    }

    /** Goes back in the browser's history and binds the page shown then. */
    public <P> P historyBack(Class<P> pageClass)
    {
        driver.navigate().back();
        return pageBinder.bind(pageClass, (Object[]) null);
    }

    /**
     * This mirrors historyBack: it goes forward one step, then binds the page shown without
     * navigating.
     */
    public <P> P historyForward(Class<P> pageClass)
    {
        driver.navigate().forward();
        return pageBinder.bind(pageClass, (Object[]) null);
    }

    private String absolute(String url)
    {
        // Only http and https addresses count as absolute. Any other string is appended to the
        // base URL.
        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            return url;
        }
        // A leading slash is added when it is missing, so "secure/X.jspa" and "/secure/X.jspa"
        // both become the base URL plus "/secure/X.jspa".
        return productInstance.getBaseUrl() + (url.startsWith("/") ? url : "/" + url);
    }

}
