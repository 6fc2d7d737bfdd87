/*
 * Checks when the agile web panel is shown on an issue view page. Before each test, one business
 * project and one software project, each with one issue, are created under different license
 * states. After each test both projects are deleted. Each test sets a license, logs in, navigates
 * to the issue and binds the view page. It then binds the agile view page object to the same page
 * and polls its panel-present condition. The poll waits until the condition holds, so a panel that
 * renders late still counts; an absent expectation waits for the condition to read false.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.pages.viewissue.ViewIssuePage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class AgileIssueWebPanelVisibilityTest extends BaseJiraSoftwareLicenseTest
{
    private static final String BUSINESS_PROJECT_KEY = "BP";
    private static final String BUSINESS_PROJECT_NAME = "Business Project";
    private static final String SOFTWARE_PROJECT_KEY = "SD";
    private static final String SOFTWARE_PROJECT_NAME = "Software Development";

    private static String softwareIssueKey;
    private static String businessIssueKey;

    /*
     * Create the projects and issues before each test; they are deleted again after it.
     */
    @Before
    public void prepareProjectsAndIssues ()
    {
        // The core-only license is active while the business project is created; the software
        // project follows after the switch to a valid software license.
        setCoreOnlyLicense();
        createBusinessProject(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, "admin");
        businessIssueKey = backdoor().issues().createIssue(BUSINESS_PROJECT_KEY, "Issue #1").key();

        setValidSoftwareLicense();
        createSoftwareProject(SOFTWARE_PROJECT_NAME, SOFTWARE_PROJECT_KEY, "admin");
        // The key is stored in a static field, and each test reads it to open the issue.
        softwareIssueKey = backdoor().issues().createIssue(SOFTWARE_PROJECT_KEY, "Issue #1").key();
    }

    @After
    public void cleanUpProjects ()
    {
        backdoor().project().deleteProject(BUSINESS_PROJECT_KEY);
        backdoor().project().deleteProject(SOFTWARE_PROJECT_KEY);
    }

    @Test
    public void shouldBeVisibleWhenUserHasSoftwareAcessAndIssueIsInASoftwareProject()
    {
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        // Loads the issue page by key; the check below then binds a second page object to this
        // page without navigating again.
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, softwareIssueKey);
        assertAgileWebPanelIsPresent(softwareIssueKey);

    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareIsUnlicensed()
    {
        setCoreOnlyLicense();
        // Both the license and the user lack software, so neither condition for the panel holds.
        login(Users.CORE);
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, softwareIssueKey);
        assertAgileWebPanelIsNotPresent(softwareIssueKey);
    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareLicenseHasExpired ()
    {
        // The user has software access, so only the expired license separates this case from the
        // positive one.
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, softwareIssueKey);
        assertAgileWebPanelIsNotPresent(softwareIssueKey);
    }

    @Test
    public void shouldNotBeVisibleWhenLicenseIsExceeded ()
    {
        // Same user as the positive case; only the license, whose user limit is exceeded, differs.
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, softwareIssueKey);
        assertAgileWebPanelIsNotPresent(softwareIssueKey);
    }

    @Test
    public void shouldNotBeVisibleWhenUserIsNotASoftwareUser()
    {
        setValidSoftwareLicense();
        // The license is valid, so an absent panel depends on this user having only core access.
        login(Users.CORE);
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, softwareIssueKey);
        assertAgileWebPanelIsNotPresent(softwareIssueKey);
    }

    @Test
    public void shouldNotBeVisibleWhenProjectIsNotASoftwareProject()
    {
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        // Same license and user as the positive case; only the issue's project differs.
        jira.getPageBinder().navigateToAndBind(ViewIssuePage.class, businessIssueKey);
        assertAgileWebPanelIsNotPresent(businessIssueKey);
    }

    private void assertAgileWebPanelIsPresent(String issueKey)
    {
        // Both wrappers pass their expected presence to one shared check.
        assertAgileWebPanel(issueKey, true);
    }

    private void assertAgileWebPanelIsNotPresent(String issueKey)
    {
        assertAgileWebPanel(issueKey, false);
    }

    private void assertAgileWebPanel(String issueKey, boolean isPresentExpectation)
    {
        // bind attaches to the page already loaded, passing the issue key to the page object, and
        // does not open a new page.
        GhViewIssuePage ghViewIssuePage = jira.getPageBinder().bind(GhViewIssuePage.class, issueKey);

        if (isPresentExpectation)
        {
            // Polls until the panel is present; the test fails if the poll times out first.
            Poller.waitUntilTrue(ghViewIssuePage.isAgileWebPanelPresent());
        }
        else
        {
            // Polls until the condition reads false; this passes at once if the panel is already
            // absent.
            Poller.waitUntilFalse(ghViewIssuePage.isAgileWebPanelPresent());
        }
    }
}
