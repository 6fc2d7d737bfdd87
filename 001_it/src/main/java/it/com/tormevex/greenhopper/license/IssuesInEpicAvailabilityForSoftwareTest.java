/*
 * Checks that the issues-in-epic panel on issue FULL-14 appears only for a software user with a
 * valid license. It also checks that the panel stays hidden under a core-only license, an exceeded
 * license or an expired license, and for a core user. Each test sets the license, logs in, then
 * opens the issue and polls for the panel.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;

import org.hamcrest.Matchers;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class IssuesInEpicAvailabilityForSoftwareTest extends BaseJiraSoftwareLicenseTest
{
    @Test
    public void testIssuesInEpicIsVisibleToSoftwareUser()
    {
        setValidSoftwareLicense();

        login(Users.SOFTWARE);

        assertIssuesInEpicVisible(true);
    }

    @Test
    public void testIssuesInEpicNotVisibleWhenUnlicensed()
    {
        setCoreOnlyLicense();

        login(Users.CORE);

        assertIssuesInEpicVisible(false);
    }

    @Test
    public void testIssuesInEpicNotVisibleIfLicenseExceeded()
    {
        setUserExceededSoftwareLicense();

        login(Users.CORE_AND_SOFTWARE);

        assertIssuesInEpicVisible(false);
    }

    @Test
    public void testIssuesInEpicNotVisibleIfLicenseExpired()
    {
        setExpiredSoftwareLicense();

        login(Users.CORE_AND_SOFTWARE);

        assertIssuesInEpicVisible(false);
    }

    @Test
    public void testIssuesInEpicNotVisibleToNonSoftwareUser()
    {
        setValidSoftwareLicense();

        login(Users.CORE);

        assertIssuesInEpicVisible(false);
    }

    // One helper covers both outcomes by polling for the panel's presence to equal the expected
    // flag. FULL-14 must exist in the restored test-data.zip.
    private void assertIssuesInEpicVisible(boolean shouldBeVisible)
    {
        GhViewIssuePage viewIssue = navigator.viewIssue("FULL-14");
        Poller.waitUntil(viewIssue.isIssuesInEpicPanelPresent(), Matchers.is(shouldBeVisible));
    }
}
