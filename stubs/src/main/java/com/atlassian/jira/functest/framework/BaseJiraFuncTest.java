/*
 * Replacement, written for this suite, of the func-test framework's base of page-level tests
 * (outside code that no registry serves): before the class it restores the @RestoreOnce data set,
 * before each test the @Restore one (of the method, else of the class), then opens a page tester
 * as the @LoginAs user (else the admin). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public abstract class BaseJiraFuncTest
{
    @ClassRule
    public static final TestRule RESTORE_ONCE = (base, description) -> new Statement()
    {
        @Override
        public void evaluate() throws Throwable
        {
            final RestoreOnce restoreOnce = description.getTestClass() == null ? null : description.getTestClass().getAnnotation(RestoreOnce.class);
            if (restoreOnce != null)
            {
                new RestoreDataResources(new TestKitLocalEnvironmentData()).restore(restoreOnce.value());
            }
            base.evaluate();
        }
    };

    protected final JIRAEnvironmentData environmentData = new TestKitLocalEnvironmentData();
    protected final Backdoor backdoor = new Backdoor(environmentData);
    protected final WebTester tester = new WebTester(environmentData);
    protected final Navigation navigation = new Navigation(tester);

    @Rule
    public final TestRule restoreAndLogin = (base, description) -> new Statement()
    {
        @Override
        public void evaluate() throws Throwable
        {
            Restore restore = description.getAnnotation(Restore.class);
            if (restore == null && description.getTestClass() != null)
            {
                restore = description.getTestClass().getAnnotation(Restore.class);
            }
            if (restore != null)
            {
                new RestoreDataResources(environmentData).restore(restore.value());
            }
            login(description);
            base.evaluate();
        }
    };

    private void login(Description description)
    {
        LoginAs loginAs = description.getAnnotation(LoginAs.class);
        if (loginAs == null && description.getTestClass() != null)
        {
            loginAs = description.getTestClass().getAnnotation(LoginAs.class);
        }
        final String user = loginAs == null ? environmentData.getAdminUsername() : loginAs.user();
        final String password = loginAs != null && !loginAs.password().isEmpty() ? loginAs.password()
                : user.equals(environmentData.getAdminUsername()) ? environmentData.getAdminPassword() : user;
        tester.login(user, password);
    }
}
