/*
 * Builds the per-test JUnit rule chain of the REST tests, and holds the version check and
 * environment lookup that RestTestClassRules also calls. Each rule reads its annotation when it is
 * applied, and returns the test's own statement unchanged when the annotation is absent, so a test
 * without these annotations runs with no extra calls to the host. Environment data is fetched only
 * inside evaluate, when the test runs.
 */
package com.atlassian.webdriver.greenhopper.util.rules;

import com.atlassian.functest.greenhopper.RetryFlakeyTest;
import com.atlassian.functest.greenhopper.RunWithJiraVersion;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;

import org.junit.AssumptionViolatedException;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The per-test set-up of the REST tests: a flaky test is retried, a test outside its host
 * version range is skipped, the data set of @Restore (on the test, else on its class) is
 * restored before it, and the feature flags of @EnableFeatureFlag are on during it.
 */
public final class RestTestMethodRules
{
    private RestTestMethodRules()
    {
    }

    public static TestRule createRules(final JiraTestedProduct jira)
    {
        // Order matters. The retry rule is outermost, so each retry repeats the version check, the
        // restore and the flag set-up. The version check comes before the restore, so a skipped
        // test restores nothing. The flags are switched on last, after the data is restored.
        return RuleChain.outerRule(new RetryFlakeyTest.Rule())
                .around(new VersionRule(jira))
                .around(new RestoreRule(jira))
                .around(new FeatureFlagRule(jira));
    }

    /** The host's environment; the product is injected late, so it is read only when a test runs. */
    static JIRAEnvironmentData environment(JiraTestedProduct jira)
    {
        return jira != null ? jira.environmentData() : new TestKitLocalEnvironmentData();
    }

    static void checkVersion(RunWithJiraVersion range, JiraTestedProduct jira, String what)
    {
        if (range == null)
        {
            return;
        }
        final String version = RunWithJiraVersion.Gate.hostVersion(environment(jira));
        if (!RunWithJiraVersion.Gate.isSatisfied(range, version))
        {
            // JUnit reports this exception as a skipped test, not a failure; the message names the
            // test, the range's bounds and the host version that was read.
            throw new AssumptionViolatedException(what + " needs a host version in [" + range.minVersion() + ", "
                    + range.maxVersion() + "]; the host is " + version);
        }
    }

    private static final class VersionRule implements TestRule
    {
        private final JiraTestedProduct jira;

        VersionRule(JiraTestedProduct jira)
        {
            this.jira = jira;
        }

        @Override
        public Statement apply(final Statement base, final Description description)
        {
            // Reads only the test method's annotation; a range on the class is checked by
            // RestTestClassRules.
            final RunWithJiraVersion range = description.getAnnotation(RunWithJiraVersion.class);
            if (range == null)
            {
                return base;
            }
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    checkVersion(range, jira, description.getDisplayName());
                    base.evaluate();
                }
            };
        }
    }

    private static final class RestoreRule implements TestRule
    {
        private final JiraTestedProduct jira;

        RestoreRule(JiraTestedProduct jira)
        {
            this.jira = jira;
        }

        @Override
        public Statement apply(final Statement base, final Description description)
        {
            // Unlike @RestoreOnce, this restore runs before every test that carries it, and again
            // on each retry.
            final Restore restore = WebTestMethodRules.annotation(description, Restore.class);
            if (restore == null)
            {
                return base;
            }
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    new RestoreDataResources(environment(jira)).restore(restore.value());
                    base.evaluate();
                }
            };
        }
    }

    private static final class FeatureFlagRule implements TestRule
    {
        private final JiraTestedProduct jira;

        FeatureFlagRule(JiraTestedProduct jira)
        {
            this.jira = jira;
        }

        @Override
        public Statement apply(final Statement base, final Description description)
        {
            // A method's annotation replaces the class's outright, and the two key lists are not
            // merged. The class lookup also finds the annotation on a superclass, because
            // EnableFeatureFlag is @Inherited.
            EnableFeatureFlag flags = description.getAnnotation(EnableFeatureFlag.class);
            if (flags == null && description.getTestClass() != null)
            {
                flags = description.getTestClass().getAnnotation(EnableFeatureFlag.class);
            }
            // An empty key list, which is the annotation's default, needs no set-up.
            if (flags == null || flags.value().length == 0)
            {
                return base;
            }
            final String[] keys = flags.value();
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    // Built inside evaluate, so the environment is read when the test runs.
                    final DarkFeaturesControl darkFeatures = new DarkFeaturesControl(environment(jira));
                    for (String key : keys)
                    {
                        darkFeatures.enableForSite(key);
                    }
                    // The finally block resets every key even when the test fails or is skipped,
                    // so the flags do not carry over into the next test.
                    try
                    {
                        base.evaluate();
                    }
                    finally
                    {
                        for (String key : keys)
                        {
                            darkFeatures.resetForSite(key);
                        }
                    }
                }
            };
        }
    }
}
