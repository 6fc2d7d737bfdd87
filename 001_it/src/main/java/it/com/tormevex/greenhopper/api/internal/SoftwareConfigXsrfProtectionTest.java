/*
 * Checks that an admin who opens the feature-setting action by a plain page visit is refused with
 * a 403 error page.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.functest.framework.LoginAs;

import org.junit.Test;

@LoginAs(user = "admin")
public class SoftwareConfigXsrfProtectionTest extends BaseJiraFuncTest {

    private static final String HTTP_ERROR_403 = "HTTPError403";

    @Test
    @Restore ("empty-jira.zip")
    public void testConfigChangeIsNotXsrfable() {
        // The URL has no parameters or form token, as a forged cross-site link would.
        tester.gotoPage("/secure/SetFeatureEnabled.jspa");
        tester.assertTextPresent(HTTP_ERROR_403);
    }
}
