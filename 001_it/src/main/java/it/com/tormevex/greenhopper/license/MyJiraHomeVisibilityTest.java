/*
 * Checks that the user menu offers the option to make an agile page the Jira home only for a
 * software user with a valid license. The option must be absent under a core-only, seat-exceeded
 * or expired license, and for a core user. Each test sets the license, logs in and opens the
 * dashboard, then polls the condition built by the helper.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce("test-data.zip")
public class MyJiraHomeVisibilityTest extends BaseJiraSoftwareLicenseTest
{
    @Test
    public void testMyJiraHomeVisibleIfLicensed()
    {
        setValidSoftwareLicense();

        login(Users.SOFTWARE);
        jira.gotoHomePage();

        Poller.waitUntilTrue(myJiraHomeLinkIsPresent());
    }

    @Test
    public void testMyJiraHomeNotVisibleIfUnlicensed()
    {
        setCoreOnlyLicense();

        login(Users.CORE);
        jira.gotoHomePage();

        Poller.waitUntilFalse(myJiraHomeLinkIsPresent());
    }

    @Test
    public void testMyJiraHomeNotVisibleIfLicensedExceeded()
    {
        setUserExceededSoftwareLicense();

        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();

        Poller.waitUntilFalse(myJiraHomeLinkIsPresent());
    }

    @Test
    public void testMyJiraHomeNotVisibleIfLicensedExpired()
    {
        setExpiredSoftwareLicense();

        login(Users.CORE_AND_SOFTWARE);
        jira.gotoHomePage();

        Poller.waitUntilFalse(myJiraHomeLinkIsPresent());
    }

    @Test
    public void testSetMyJiraHomeToAgileLinkIsNotVisibleToNonSoftwareUser()
    {
        setValidSoftwareLicense();

        login(Users.CORE);
        jira.gotoHomePage();

        Poller.waitUntilFalse(myJiraHomeLinkIsPresent());
    }

    /**
     * Opens the dashboard if it is not already shown, then clicks the user's full name to open the
     * user menu. The click happens at once. The returned condition is only evaluated later by
     * Poller, so waitUntilFalse passes when the menu opens without the set-home entry.
     */
    private TimedCondition myJiraHomeLinkIsPresent()
    {
        if (!jira.isAt(DashboardPage.class))
        {
            jira.gotoHomePage();
        }

        finder.find(By.id("header-details-user-fullname")).click();
        return finder.find(By.id("greenhopper-my-jira-home-set")).timed().isPresent();
    }
}
