/*
 * Checks whether the boards menu in the header is shown for each mix of license state and user
 * type. Each test sets a license, logs in and then calls assertAgileMenuVisible, which loads the
 * home page and reads the header's boards menu.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.classic.component.menu.AgileMenu;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class AgileTabAvailabilityForSoftwareTest extends BaseJiraSoftwareLicenseTest
{
    @Test
    public void testAgileTabOnNavBarIsVisibleToSoftwareUser()
    {
        setValidSoftwareLicense();
        login(Users.SOFTWARE);
        assertAgileMenuVisible(true);
    }

    @Test
    public void testAgileTabOnNavBarNotVisibleWhenUnlicensed()
    {
        setCoreOnlyLicense();
        login(Users.CORE_AND_SOFTWARE);
        assertAgileMenuVisible(false);
    }

    @Test
    public void testAgileTabOnNavBarNotVisibleIfLicenseExceeded()
    {
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        assertAgileMenuVisible(false);
    }

    @Test
    public void testAgileTabOnNavBarNotVisibleIfLicenseExpired()
    {
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);
        assertAgileMenuVisible(false);
    }

    @Test
    public void testAgileTabOnNavBarNotVisibleToNonSoftwareUser()
    {
        setValidSoftwareLicense();
        login(Users.CORE);
        assertAgileMenuVisible(false);
    }

    /**
     * Visiting the home page first makes the header reflect the current login and license. The
     * no-project agile tab must be hidden in every case, while the trigger's visibility must equal
     * shouldBeVisible, read once with now() rather than polled.
     */
    private void assertAgileMenuVisible(boolean shouldBeVisible)
    {
        jira.gotoHomePage();
        AgileMenu agileMenu = getHeader().getBoardsMenu();

        Assert.assertThat(agileMenu.isAgileTabNoProjectVisible(), CoreMatchers.is(false));
        Assert.assertThat(agileMenu.isTriggerVisible().now(), CoreMatchers.is(shouldBeVisible));
    }
}
