/*
 * Builds one JUnit rule that wraps each browser test in ordered set-up and clean-up against the
 * product and the browser. createRules nests eight rules with RuleChain. Each rule's before-step
 * runs from the outermost inward, and its after-steps run in reverse. So after a test the alert is
 * handled first, and the feature flags are reset later. Six rules share AnnotationRule, which
 * looks up an annotation through annotation() and leaves the test untouched when it is absent. The
 * other two extend ExternalResource and act on the WebDriver directly.
 */
package com.atlassian.webdriver.greenhopper.util.rules;

import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.functest.framework.backdoor.Backdoor;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.config.CreateUser;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.pageobjects.config.EnableAnalytics;
import com.atlassian.jira.pageobjects.config.LoginAs;
import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;
import com.atlassian.webdriver.testing.annotation.WindowSize;

import java.lang.annotation.Annotation;

import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoAlertPresentException;

/**
 * The per-test set-up and clean-up of the browser tests, as one JUnit rule chain, in this order:
 * restore the @Restore data set, create the @CreateUser user, switch on the @EnableFeatureFlag
 * flags (reset after the test), forget earlier analytics events (@EnableAnalytics), clear the
 * user's pop-up flags so those the test raises show (@EnableAUIFlags), log in as @LoginAs, give the
 * browser the class's @WindowSize again (a test may have resized it); after the test, dismiss a
 * "leave page?" alert left open. A method's annotation wins over its class's.
 */
public final class WebTestMethodRules
{
    private static final String ADMINISTRATORS = "jira-administrators";

    /**
     * Only static members are used, so no instance is made.
     */
    private WebTestMethodRules()
    {
    }

    public static TestRule createRules(JiraTestedProduct jira, AtlassianWebDriver webDriver)
    {
        // The order of around() calls is the order of set-up. Moving a rule changes which steps it
        // sees done: LoginAsRule, for example, runs after the user from @CreateUser exists.
        return RuleChain.outerRule(new RestoreRule(jira))
                .around(new CreateUserRule(jira))
                .around(new FeatureFlagRule(jira))
                .around(new AnalyticsRule(jira))
                .around(new AuiFlagsRule(jira))
                .around(new LoginAsRule(jira))
                .around(new WindowSizeRule(webDriver))
                .around(new DismissAlertRule(webDriver));
    }

    /** The annotation on the test method, else on its class (or a superclass). */
    static <A extends Annotation> A annotation(Description description, Class<A> type)
    {
        // Tried first so that a method's annotation overrides the class's.
        final A onMethod = description.getAnnotation(type);
        if (onMethod != null)
        {
            return onMethod;
        }
        // A description without a test class yields null, and the calling rule then skips its
        // work.
        return description.getTestClass() == null ? null : description.getTestClass().getAnnotation(type);
    }

    /** Runs before and after only when the test (or its class) has the annotation. */
    private abstract static class AnnotationRule<A extends Annotation> implements TestRule
    {
        private final Class<A> type;

        AnnotationRule(Class<A> type)
        {
            this.type = type;
        }

        @Override
        public Statement apply(final Statement base, final Description description)
        {
            // Read once, when the rule is applied. The same annotation instance is passed to
            // before and after.
            final A annotation = annotation(description, type);
            if (annotation == null)
            {
                // Returning base unchanged means neither before nor after runs for a test without
                // the annotation.
                return base;
            }
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    // Sits outside the try, so if before throws, neither the test nor after runs.
                    before(annotation);
                    try
                    {
                        base.evaluate();
                    }
                    finally
                    {
                        // Runs whether the test passes, fails or throws. An exception thrown here
                        // replaces the test's own.
                        after(annotation);
                    }
                }
            };
        }

        /**
         * Every subclass must set up. The no-op after below is overridden only by FeatureFlagRule
         * in this class.
         */
        abstract void before(A annotation);

        void after(A annotation)
        {
        }
    }

    static class RestoreRule extends AnnotationRule<Restore>
    {
        private final JiraTestedProduct jira;

        RestoreRule(JiraTestedProduct jira)
        {
            super(Restore.class);
            this.jira = jira;
        }

        @Override
        void before(Restore restore)
        {
            // Restores the data set named by the annotation's value through the product's
            // environment data.
            new RestoreDataResources(jira.environmentData()).restore(restore.value());
        }
    }

    static class CreateUserRule extends AnnotationRule<CreateUser>
    {
        private final JiraTestedProduct jira;

        CreateUserRule(JiraTestedProduct jira)
        {
            super(CreateUser.class);
            this.jira = jira;
        }

        @Override
        void before(CreateUser user)
        {
            final Backdoor backdoor = jira.backdoor();
            backdoor.usersAndGroups().addUser(user.username(), user.password(), user.username(), user.username() + "@example.com");
            if (user.admin())
            {
                // Runs only when admin() is true. Otherwise the user stays out of the
                // administrators group.
                backdoor.usersAndGroups().addUserToGroup(user.username(), ADMINISTRATORS);
            }
        }
    }

    static class FeatureFlagRule extends AnnotationRule<EnableFeatureFlag>
    {
        private final JiraTestedProduct jira;

        FeatureFlagRule(JiraTestedProduct jira)
        {
            super(EnableFeatureFlag.class);
            this.jira = jira;
        }

        @Override
        void before(EnableFeatureFlag flags)
        {
            // Each listed key is enabled for the whole site. An empty array enables nothing.
            for (String key : flags.value())
            {
                jira.backdoor().darkFeatures().enableForSite(key);
            }
        }

        @Override
        void after(EnableFeatureFlag flags)
        {
            for (String key : flags.value())
            {
                // The same keys are reset in the after step, which runs even when the test failed.
                jira.backdoor().darkFeatures().resetForSite(key);
            }
        }
    }

    static class AnalyticsRule extends AnnotationRule<EnableAnalytics>
    {
        private final JiraTestedProduct jira;

        AnalyticsRule(JiraTestedProduct jira)
        {
            super(EnableAnalytics.class);
            this.jira = jira;
        }

        @Override
        void before(EnableAnalytics annotation)
        {
            // Clears the recorded analytics events, so the test sees only events it causes itself.
            jira.backdoor().analyticsEventsControl().clear();
        }
    }

    static class AuiFlagsRule extends AnnotationRule<EnableAUIFlags>
    {
        private final JiraTestedProduct jira;

        AuiFlagsRule(JiraTestedProduct jira)
        {
            super(EnableAUIFlags.class);
            this.jira = jira;
        }

        @Override
        void before(EnableAUIFlags annotation)
        {
            // Clears the pop-up flags through the backdoor before the test starts.
            jira.backdoor().flags().clearFlags();
        }
    }

    static class LoginAsRule extends AnnotationRule<LoginAs>
    {
        private final JiraTestedProduct jira;

        LoginAsRule(JiraTestedProduct jira)
        {
            super(LoginAs.class);
            this.jira = jira;
        }

        @Override
        void before(LoginAs loginAs)
        {
            // admin() wins over any user given. An empty user name also falls back to the admin
            // login.
            if (loginAs.admin() || loginAs.user().isEmpty())
            {
                jira.quickLoginAsAdmin();
            }
            else
            {
                // An empty password falls back to the user name, so @LoginAs(user = "fred") logs
                // in as fred with password fred.
                jira.quickLogin(loginAs.user(), loginAs.password().isEmpty() ? loginAs.user() : loginAs.password());
            }
        }
    }

    /** Before the test: the browser window takes the class's @WindowSize. */
    static class WindowSizeRule extends ExternalResource
    {
        private final AtlassianWebDriver webDriver;
        private WindowSize windowSize;

        WindowSizeRule(AtlassianWebDriver webDriver)
        {
            this.webDriver = webDriver;
        }

        @Override
        public Statement apply(Statement base, Description description)
        {
            // Only the class's annotation is read, so @WindowSize on a method is ignored here. The
            // field carries the value from apply to before, and holds the size of the test applied
            // last.
            windowSize = description.getTestClass() == null ? null : description.getTestClass().getAnnotation(WindowSize.class);
            return super.apply(base, description);
        }

        @Override
        protected void before()
        {
            // Without the annotation the window keeps whatever size it has.
            if (windowSize != null)
            {
                webDriver.setWindowSize(new Dimension(windowSize.width(), windowSize.height()));
            }
        }
    }

    /** After the test: accepts a browser alert (such as "leave this page?") that would block the next one. */
    static class DismissAlertRule extends ExternalResource
    {
        private final AtlassianWebDriver webDriver;

        DismissAlertRule(AtlassianWebDriver webDriver)
        {
            this.webDriver = webDriver;
        }

        @Override
        protected void after()
        {
            // A browser that was never started has no window to switch to, so nothing is done.
            if (!webDriver.isStarted())
            {
                return;
            }
            try
            {
                // accept() answers the alert as OK. When none is open, NoAlertPresentException is
                // thrown and swallowed below.
                webDriver.switchTo().alert().accept();
            }
            catch (NoAlertPresentException e)
            {
                // nothing left open
            }
        }
    }
}
