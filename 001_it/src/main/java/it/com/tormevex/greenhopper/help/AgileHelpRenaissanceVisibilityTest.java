/*
 * WebDriver tests for whether the help dropdown offers the gh_view_help entry, depending on the
 * software license state and the kind of user. Each test sets the license, logs in, opens the home
 * page and then polls the dropdown. Only a valid license together with a software user expects the
 * entry.
 */
package it.com.tormevex.greenhopper.help;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.GHDropdown;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * IT for the help menu page
 */
@RestoreOnce("test-data.zip")
public class AgileHelpRenaissanceVisibilityTest extends BaseJiraSoftwareLicenseTest
{
    @Test
    public void shouldBeVisibleWhenUserHasSoftwareAccess()
    {
        setValidSoftwareLicense();
        login(Users.SOFTWARE);

        jira.gotoHomePage();

        assertAgileHelpIsVisible();
    }


    @Test
    public void shouldNotBeVisibleWhenSoftwareIsUnlicensed()
    {
        // Logs in under a valid license first, then switches to core-only, so the check follows
        // the license at page load, not at login.
        setValidSoftwareLicense();
        login(Users.SOFTWARE);

        setCoreOnlyLicense();

        jira.gotoHomePage();

        assertAgileHelpIsNotVisible();
    }

    @Test
    public void shouldNotBeVisibleWhenSoftwareLicenseHasExpired()
    {
        setExpiredSoftwareLicense();
        login(Users.SOFTWARE);

        jira.gotoHomePage();

        assertAgileHelpIsNotVisible();
    }

    @Test
    public void shouldNotBeVisibleWhenLicenseIsExceeded()
    {
        setUserExceededSoftwareLicense();
        login(Users.SOFTWARE);

        jira.gotoHomePage();

        assertAgileHelpIsNotVisible();
    }

    @Test
    public void shouldNotBeVisibleWhenUserIsNotASoftwareUser()
    {
        setValidSoftwareLicense();
        login(Users.CORE);

        jira.gotoHomePage();

        assertAgileHelpIsNotVisible();
    }

    private void assertAgileHelpIsVisible()
    {
        assertAgileHelpVisibility(true);
    }

    private void assertAgileHelpIsNotVisible()
    {
        assertAgileHelpVisibility(false);
    }

    private void assertAgileHelpVisibility(boolean expectedToBeVisible)
    {
        // Binds the dropdown by its trigger id and its content id.
        GHDropdown jiraHelpDropDown = jira.getPageBinder().bind(GHDropdown.class, By.id("help_menu"), By.id("system-help-menu-content"));

        // Polling waits until the expected state holds or times out, rather than checking once.
        if (expectedToBeVisible)
        {
            Poller.waitUntilTrue(jiraHelpDropDown.hasOption(By.id("gh_view_help")));
        }
        else
        {
            Poller.waitUntilFalse(jiraHelpDropDown.hasOption(By.id("gh_view_help")));
        }
    }
}
