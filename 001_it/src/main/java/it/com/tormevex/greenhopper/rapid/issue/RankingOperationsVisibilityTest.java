/*
 * Checks that the rank-to-top and rank-to-bottom links appear on an issue page only when all of
 * these hold: a valid software license, a user with software access, and an issue in a software
 * project. Before each test, a business project is created under a core-only license and a
 * software project under a valid software license, each with one issue. After each test, both
 * projects are deleted. Each test sets a license state, adds a user to jira-developers, logs in,
 * opens one issue and checks both links.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * Tests for licensing constraints on the visibility of the ranking operations.
 */
@RestoreOnce("test-data.zip")
public class RankingOperationsVisibilityTest extends BaseJiraSoftwareLicenseTest {

    private static final String BUSINESS_PROJECT_KEY = "BP";
    private static final String BUSINESS_PROJECT_NAME = "Business Project";
    private static final String SOFTWARE_PROJECT_KEY = "SD";
    private static final String SOFTWARE_PROJECT_NAME = "Software Development";

    @Inject
    private PageElementFinder pageElementFinder;

    private static String softwareIssueKey;
    private static String businessIssueKey;

    @Before
    public void prepareProjectsAndIssues() {
        // The license is switched between the two project creations, so each project is created
        // while the license matching its type is in force.
        setCoreOnlyLicense();
        createBusinessProject(BUSINESS_PROJECT_NAME, BUSINESS_PROJECT_KEY, "admin");
        businessIssueKey = backdoor().issues().createIssue(BUSINESS_PROJECT_KEY, "Issue #1").key();

        setValidSoftwareLicense();
        createSoftwareProject(SOFTWARE_PROJECT_NAME, SOFTWARE_PROJECT_KEY, "admin");
        softwareIssueKey = backdoor().issues().createIssue(SOFTWARE_PROJECT_KEY, "Issue #1").key();
    }

    /**
     * The same project keys are recreated before every test, so both projects are removed here to
     * let the next setup create them again.
     */
    @After
    public void cleanUpProjects() {
        backdoor().project().deleteProject(BUSINESS_PROJECT_KEY);
        backdoor().project().deleteProject(SOFTWARE_PROJECT_KEY);
    }

    @Test
    public void shouldBeVisibleWhenUserHasSoftwareAcessAndIssueIsInASoftwareProject() {
        setValidSoftwareLicense();
        // The user is added to the group before logging in. Each test repeats this step because
        // the logged-in user differs between tests.
        addUserToGroups(Users.CORE_AND_SOFTWARE, "jira-developers");
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);

        assertHasRankingOperations();
    }

    /**
     * Differs from the positive case by using a core-only license and a core user.
     */
    @Test
    public void shouldNotBeVisibleWhenSoftwareIsUnlicensed() {
        setCoreOnlyLicense();
        addUserToGroups(Users.CORE, "jira-developers");
        login(Users.CORE);
        jira.goToViewIssue(softwareIssueKey);

        assertDoesNotHaveRankingOperations();
    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareLicenseHasExpired() {
        // Only the license state differs from the positive case: the software license is expired.
        setExpiredSoftwareLicense();
        addUserToGroups(Users.CORE_AND_SOFTWARE, "jira-developers");
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);

        assertDoesNotHaveRankingOperations();
    }

    @Test
    public void shouldNotBeVisibleWhenLicenseIsExceeded() {
        // Only the license state differs: the software license's user limit is exceeded.
        setUserExceededSoftwareLicense();
        addUserToGroups(Users.CORE_AND_SOFTWARE, "jira-developers");
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(softwareIssueKey);

        assertDoesNotHaveRankingOperations();
    }

    @Test
    public void shouldNotBeVisibleWhenUserIsNotASoftwareUser() {
        // The license is valid, but the logged-in user is a core user.
        setValidSoftwareLicense();
        addUserToGroups(Users.CORE, "jira-developers");
        login(Users.CORE);
        jira.goToViewIssue(softwareIssueKey);

        assertDoesNotHaveRankingOperations();
    }

    /**
     * The license and the user match the positive case. Only the opened issue differs: it belongs
     * to the business project.
     */
    @Test
    public void shouldNotBeVisibleWhenProjectIsNotASoftwareProject() {
        setValidSoftwareLicense();
        addUserToGroups(Users.CORE_AND_SOFTWARE, "jira-developers");
        login(Users.CORE_AND_SOFTWARE);
        jira.goToViewIssue(businessIssueKey);

        assertDoesNotHaveRankingOperations();
    }

    private void assertHasRankingOperations() {
        assertRankingOperations(true);
    }

    private void assertDoesNotHaveRankingOperations() {
        assertRankingOperations(false);
    }

    /**
     * Both links must match the same expectation. isPresent checks that the element exists in the
     * page, not that it is visible.
     */
    private void assertRankingOperations(final boolean expectingToBePresent) {
        final PageElement rankToTopOperationLink = pageElementFinder.find(By.id("greenhopper-rank-top-operation"));
        assertThat(rankToTopOperationLink.isPresent(), is(expectingToBePresent));

        final PageElement rankToBottomOperationLink = pageElementFinder.find(By.id("greenhopper-rank-bottom-operation"));
        assertThat(rankToBottomOperationLink.isPresent(), is(expectingToBePresent));
    }
}
