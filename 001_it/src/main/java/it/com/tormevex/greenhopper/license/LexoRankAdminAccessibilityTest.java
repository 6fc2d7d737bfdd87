/*
 * Checks who can reach the LexoRank admin page and its navigation item. A non-admin software user
 * is sent to the login form. An admin who is only a core user sees the page, its license info
 * message and the navigation item under every license state: valid, seat-exceeded, core-only,
 * expired and invalid. Each test sets the license, logs in, then navigates and asserts through the
 * injected GlobalAdminAccessHelper.
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;

import javax.inject.Inject;

import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class LexoRankAdminAccessibilityTest extends BaseJiraSoftwareLicenseTest
{
    @Inject
    private GlobalAdminAccessHelper globalAdminAccessHelper;

    // The user has software access but no admin group, so the check is a login form rather than
    // the management page.
    @Test
    public void shouldRedirectToLoginPageWhenANonAdminAttemptsToAccessLexoRankAdminPage()
    {
        setValidSoftwareLicense();
        login(Users.SOFTWARE);

        globalAdminAccessHelper.goToLexoRankAdminPage();

        globalAdminAccessHelper.assertLoginForm();
    }

    @Test
    public void shouldShowLexoRankAdminPageWhenUserIsAnAdminAndSoftwareIsLicensed(){
        setValidSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToLexoRankAdminPage();

        // The page container is checked first and the info message second; both must become
        // visible before the timeout.
        globalAdminAccessHelper.assertLexoRankAdminPage();
        globalAdminAccessHelper.assertLexoRankInfoMessageIsVisible();
    }

    @Test
    public void shouldShowLexoRankNavigationItemWhenUserIsAnAdminAndSoftwareIsLicensed(){
        setValidSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        // The navigation item is checked on the system properties admin page, not on the LexoRank
        // page itself.
        globalAdminAccessHelper.goToSystemPropertiesPage();

        globalAdminAccessHelper.assertLexoRankNavigationItemIsVisible();
    }

    @Test
    public void shouldShowLexoRankAdminPageWhenUserIsAnAdminAndSoftwareLicenseSeatIsExceeded(){
        setUserExceededSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToLexoRankAdminPage();

        globalAdminAccessHelper.assertLexoRankAdminPage();
        globalAdminAccessHelper.assertLexoRankInfoMessageIsVisible();
    }

    @Test
    public void shouldShowLexoRankNavigationItemWhenUserIsAnAdminAndSoftwareLicenseSeatIsExceeded(){
        setUserExceededSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToSystemPropertiesPage();

        globalAdminAccessHelper.assertLexoRankNavigationItemIsVisible();
    }

    @Test
    public void shouldShowLexoRankAdminPageWhenUserIsAnAdminAndSoftwareIsUnlicensed(){
        setCoreOnlyLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToLexoRankAdminPage();

        globalAdminAccessHelper.assertLexoRankAdminPage();
        globalAdminAccessHelper.assertLexoRankInfoMessageIsVisible();
    }

    @Test
    public void shouldShowLexoRankNavigationItemWhenUserIsAnAdminAndSoftwareIsUnlicensed(){
        setCoreOnlyLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToSystemPropertiesPage();

        globalAdminAccessHelper.assertLexoRankNavigationItemIsVisible();
    }

    @Test
    public void shouldShowLexoRankAdminPageWhenUserIsAnAdminAndSoftwareLicenseHasExpired(){
        setExpiredSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToLexoRankAdminPage();

        globalAdminAccessHelper.assertLexoRankAdminPage();
        globalAdminAccessHelper.assertLexoRankInfoMessageIsVisible();
    }

    @Test
    public void shouldShowLexoRankNavigationItemWhenUserIsAnAdminAndSoftwareLicenseHasExpired(){
        setExpiredSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToSystemPropertiesPage();

        globalAdminAccessHelper.assertLexoRankNavigationItemIsVisible();
    }

    @Test
    public void shouldShowLexoRankAdminPageWhenUserIsAnAdminAndSoftwareLicenseIsInvalid(){
        setInvalidSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToLexoRankAdminPage();

        globalAdminAccessHelper.assertLexoRankAdminPage();
        globalAdminAccessHelper.assertLexoRankInfoMessageIsVisible();
    }

    @Test
    public void shouldShowLexoRankNavigationItemWhenUserIsAnAdminAndSoftwareLicenseIsInvalid(){
        setInvalidSoftwareLicense();
        loginAsAdminWithNoSoftwareAccess();

        globalAdminAccessHelper.goToSystemPropertiesPage();

        globalAdminAccessHelper.assertLexoRankNavigationItemIsVisible();
    }

    // Grants admin rights to the core-only user before logging in, so the new session already
    // carries them. This gives an admin with no software access, which all the admin cases here
    // rely on.
    private void loginAsAdminWithNoSoftwareAccess(){
        addUserToGroups(Users.CORE, "jira-administrators");
        login(Users.CORE);
    }
}
