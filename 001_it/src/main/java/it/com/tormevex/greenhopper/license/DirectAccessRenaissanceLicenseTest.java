/*
 * Browser tests that open board pages by typing their URLs straight into the browser, checking who
 * gets through under different license states. Each test first changes the license and the
 * signed-in user through inherited helpers. It then visits four board URLs in turn and checks the
 * page that loads after each one. A signed-in user who lacks software access must land on the
 * unlicensed error page, and an anonymous visitor must land on the login page. The injected page
 * binder, product and driver are shared by every test in the class.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.page.UnlicensedErrorPage;
import com.google.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The rapidView ids in the URLs below must match boards that exist in this restored data.
 */
@RestoreOnce ("active-sprint-data.zip")
public class DirectAccessRenaissanceLicenseTest extends BaseJiraSoftwareLicenseTest
{
    // Paths are relative and start with '/', because directAccess appends them to the instance
    // base URL; board 2 is reused for the backlog and report views, which differ only in their
    // query parameters.
    private static final String ACTIVE_SPRINT_URL = "/secure/RapidBoard.jspa?rapidView=2";
    private static final String KANBAN_BOARD_URL = "/secure/RapidBoard.jspa?rapidView=1";
    private static final String BACKLOG_URL = "/secure/RapidBoard.jspa?rapidView=2&view=planning";
    private static final String REPORT_URL = "/secure/RapidBoard.jspa?rapidView=2&view=reporting&chart=releaseBurndown";

    @Inject
    private PageBinder pageBinder;

    @Inject
    private JiraTestedProduct jira;

    @Inject
    private AtlassianWebDriver webDriver;

    @Inject
    private Timeouts timeouts;

    // Runs before every test and turns on a site-wide dark feature keyed for onboarding, so that
    // no onboarding screen is shown in place of the pages under test.
    @Before
    public void disableOnBoarding()
    {
        backdoor().darkFeatures().enableForSite("jira.onboarding.feature.disabled");
    }

    @Test
    public void coreAndSoftwareUserWithExpiredLicense_shouldSee403Page()
    {
        setExpiredSoftwareLicense();

        login(Users.CORE_AND_SOFTWARE);

        // Visiting the home page between direct accesses means the error page bound next has to
        // come from the new navigation, not from the error page the previous URL left on screen.
        jira.gotoHomePage();
        directAccess(KANBAN_BOARD_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(BACKLOG_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(ACTIVE_SPRINT_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(REPORT_URL);
        expectRenaissance403Page();
    }

    @Test
    public void coreUserWithCoreOnlyLicense_shouldSee403Page()
    {
        setCoreOnlyLicense();

        login(Users.CORE_AND_SOFTWARE);

        jira.gotoHomePage();
        directAccess(KANBAN_BOARD_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(BACKLOG_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(ACTIVE_SPRINT_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(REPORT_URL);
        expectRenaissance403Page();
    }


    @Test
    public void coreUserWithSoftwareLicense_shouldSee403Page()
    {
        setValidSoftwareLicense();

        login(Users.CORE);

        jira.gotoHomePage();
        directAccess(KANBAN_BOARD_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(BACKLOG_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(ACTIVE_SPRINT_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(REPORT_URL);
        expectRenaissance403Page();
    }

    @Test
    public void coreAdminUserWithValidSoftwareLicense_shouldSee403Page()
    {
        setValidSoftwareLicense();

        // The admin group is added before login, so the session under test has admin rights; the
        // expected result is still the error page.
        addUserToGroups(Users.CORE, "jira-administrators");
        login(Users.CORE);

        jira.gotoHomePage();
        directAccess(KANBAN_BOARD_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(BACKLOG_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(ACTIVE_SPRINT_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(REPORT_URL);
        expectRenaissance403Page();
    }

    @Test
    public void softwareAdminWithInvalidLicense_shouldSee403Page()
    {
        setInvalidSoftwareLicense();

        addUserToGroups(Users.CORE_AND_SOFTWARE, "jira-administrators");
        login(Users.CORE_AND_SOFTWARE);

        jira.gotoHomePage();
        directAccess(KANBAN_BOARD_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(BACKLOG_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(ACTIVE_SPRINT_URL);
        expectRenaissance403Page();

        jira.gotoHomePage();
        directAccess(REPORT_URL);
        expectRenaissance403Page();
    }

    @Test
    public void anonymousUserWithValidSoftwareLicense_shouldSeeLogin()
    {
        // The license is changed inside a signed-in session, and that session is then ended, so
        // the board requests below are made anonymously.
        login();
        setValidSoftwareLicense();
        logOut();

        // There is no home-page visit between anonymous accesses, because each check only reads
        // the URL left by the navigation just made.
        directAccess(KANBAN_BOARD_URL);
        expectLoginPage();

        directAccess(BACKLOG_URL);
        expectLoginPage();

        directAccess(ACTIVE_SPRINT_URL);
        expectLoginPage();

        directAccess(REPORT_URL);
        expectLoginPage();
    }

    @Test
    public void anonymousUserWithInvalidSoftwareLicense_shouldSeeLogin()
    {
        login();
        setExpiredSoftwareLicense();
        logOut();

        directAccess(KANBAN_BOARD_URL);
        expectLoginPage();

        directAccess(BACKLOG_URL);
        expectLoginPage();

        directAccess(ACTIVE_SPRINT_URL);
        expectLoginPage();

        directAccess(REPORT_URL);
        expectLoginPage();
    }

    // Reads the current URL once, with no polling, and passes if "login.jsp" appears anywhere in
    // it, query string included.
    private void expectLoginPage()
    {
        Assert.assertThat("Should be on Getting Started page", webDriver.getCurrentUrl(), Matchers.containsString("login.jsp"));
    }

    // Binding is the assertion itself: the page binder runs the page object's own checks, and the
    // test fails if they do not pass.
    private void expectRenaissance403Page()
    {
        pageBinder.bind(UnlicensedErrorPage.class);
    }

    // Goes through the raw WebDriver with an absolute URL, so the board is reached by direct
    // request rather than through in-app links.
    private void directAccess(String baseUrl)
    {
        webDriver.getDriver().navigate().to(jira.getProductInstance().getBaseUrl() + baseUrl);
    }
}
