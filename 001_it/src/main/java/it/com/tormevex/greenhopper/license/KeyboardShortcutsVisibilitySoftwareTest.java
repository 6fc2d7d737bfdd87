/*
 * Checks that the agile section of the keyboard-shortcuts dialog appears only for a software user
 * with a valid license. Each test sets a license state and a user, then opens the dialog and
 * compares what it shows with the expected flag. The dialog is opened from the home page by
 * pressing "?".
 */
package it.com.tormevex.greenhopper.license;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.dialog.jira.KeyboardShortcutsDialog;

import org.junit.Assert;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class KeyboardShortcutsVisibilitySoftwareTest extends BaseJiraSoftwareLicenseTest
{
    @Test
    public void testShortcutsVisibleIfLicensed()
    {
        setValidSoftwareLicense();
        login(Users.SOFTWARE);

        assertAgileShortcutsVisible(true);
    }

    @Test
    public void testShortcutsNotVisibleForNonSoftwareUser()
    {
        setValidSoftwareLicense();
        login(Users.CORE);

        assertAgileShortcutsVisible(false);
    }

    @Test
    public void testShortcutsNotVisibleWhenLicenseExceeded()
    {
        setUserExceededSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);

        assertAgileShortcutsVisible(false);
    }

    @Test
    public void testShortcutsNotVisibleWhenLicenseExpired()
    {
        setExpiredSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);

        assertAgileShortcutsVisible(false);
    }

    @Test
    public void testShortcutsNotVisibleWhenInvalidLicense()
    {
        setInvalidSoftwareLicense();
        login(Users.CORE_AND_SOFTWARE);

        assertAgileShortcutsVisible(false);
    }

    // The expected texts are fetched through the backdoor in English_US from the i18n keys, not
    // hard-coded, so the checks follow the server's own strings. Both the section heading and the
    // single "go to agile" shortcut must match the expected flag.
    private void assertAgileShortcutsVisible(boolean expected)
    {
        jira.gotoHomePage().execKeyboardShortcut("?");

        KeyboardShortcutsDialog keyboardShortcutsDialog = jira.getPageBinder().bind(KeyboardShortcutsDialog.class);

        String goToAgileText = backdoor().i18n().getText("gh.keyboard.shortcut.agile.desc", "English_US");
        String agileShortcutHeading = backdoor().i18n().getText("keyboard.shortcut.context.greenhopper", "English_US");

        Assert.assertEquals("Agile Shortcuts heading visible", expected, keyboardShortcutsDialog.isSectionVisible(agileShortcutHeading));
        Assert.assertEquals("Go To Agile: shortcut text visible", expected, keyboardShortcutsDialog.isSingleShortcutVisible(goToAgileText));
    }
}
