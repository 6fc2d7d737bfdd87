/*
 * Checks when the agile board operation link appears on an issue view page. Before each test, with
 * a core-only license active, it creates a business project with one issue. It then switches to a
 * valid software license and creates a software project with one issue. The issue keys go into
 * static fields that the tests read. Each test sets a license state, logs in as one user, opens
 * one issue and checks for the operation element by id. The single positive case combines a valid
 * license, a core-and-software user and the software project. After each test both projects are
 * deleted.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce ("test-data.zip")
public class AgileBoardOperationVisibilityTest extends BaseJiraSoftwareLicenseTest
{
    private static final String BUSINESS_PROJECT_KEY = "BP";
    private static final String BUSINESS_PROJECT_NAME = "Business Project";
    private static final String SOFTWARE_PROJECT_KEY = "SD";
    private static final String SOFTWARE_PROJECT_NAME = "Software Development";

    @Inject
    private PageElementFinder pageElementFinder;

    private static String softwareIssueKey;
    private static String businessIssueKey;

    /*
     * Create the projects and issues before each test; they are deleted again after it.
     */
    @Before
    public void prepareProjectsAndIssues ()
    {
        // The business project is created while only the core license is active.
        setCoreOnlyLicense();
        createBusinessProject(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, "admin");
        // Only the key of the new issue is kept, since the tests open issues by key.
        businessIssueKey = backdoor().issues().createIssue(BUSINESS_PROJECT_KEY, "Issue #1").key();

        // The license is switched before the software project is created, so that project is made
        // under a valid software license.
        setValidSoftwareLicense();
        createSoftwareProject(SOFTWARE_PROJECT_NAME, SOFTWARE_PROJECT_KEY, "admin");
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
        // Each test sets its own license state, because the setup leaves the valid software
        // license active.
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(true));
    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareIsUnlicensed()
    {
        setCoreOnlyLicense();
        login(Users.CORE);
        jira.goToViewIssue(softwareIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(false));
    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareLicenseHasExpired ()
    {
        // The user has software access here, so only the expired license separates this case from
        // the positive one.
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(false));
    }

    @Test
    public void shouldNotBeVisibleWhenLicenseIsExceeded ()
    {
        // Same user as the positive case; only the license state, with its user limit exceeded,
        // differs.
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(false));
    }

    @Test
    public void shouldNotBeVisibleWhenUserIsNotASoftwareUser()
    {
        setValidSoftwareLicense();
        // The license is valid, so a false result depends on this user lacking software access.
        login(Users.CORE);
        jira.goToViewIssue(softwareIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(false));
    }
    
    @Test
    public void shouldNotBeVisibleWhenProjectIsNotASoftwareProject()
    {
        setValidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        // Same license and user as the positive case; only the issue's project differs.
        jira.goToViewIssue(businessIssueKey);
        MatcherAssert.assertThat(hasAgileBoardOperation(), Matchers.is(false));
    }

    private boolean hasAgileBoardOperation ()
    {
        // Finds the element once, with no timed wait, in the page as it stands after navigation.
        PageElement agileBoardOperationLink = pageElementFinder.find(By.id("greenhopper-rapidboard-operation"));
        return agileBoardOperationLink.isPresent();
    }
}
