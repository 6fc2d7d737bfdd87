package com.atlassian.webdriver.greenhopper.util.rules;

import com.atlassian.functest.greenhopper.RunWithJiraVersion;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.RestoreDataResources;

import javax.inject.Inject;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The per-class set-up of the REST tests, run as the class's @ClassRule: a class outside its
 * host version range is skipped, and the data set of @RestoreOnce is restored before its first
 * test.
 */
public class RestTestClassRules implements TestRule
{
    private final JiraTestedProduct jira;

    @Inject
    public RestTestClassRules(JiraTestedProduct jira)
    {
        this.jira = jira;
    }

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        final Class<?> testClass = description.getTestClass();
        // Without a test class, both annotations count as absent and the statement is returned
        // unchanged.
        final RunWithJiraVersion range = testClass == null ? null : testClass.getAnnotation(RunWithJiraVersion.class);
        final RestoreOnce restoreOnce = testClass == null ? null : testClass.getAnnotation(RestoreOnce.class);
        // With neither annotation there is nothing to set up, so the class statement runs as it
        // is.
        if (range == null && restoreOnce == null)
        {
            return base;
        }
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // A host outside the range throws AssumptionViolatedException, so the class's
                // tests are skipped rather than failed.
                RestTestMethodRules.checkVersion(range, jira, description.getDisplayName());
                if (restoreOnce != null)
                {
                    // The restore comes after the version check, so a skipped class restores
                    // nothing.
                    new RestoreDataResources(RestTestMethodRules.environment(jira)).restore(restoreOnce.value());
                }
                base.evaluate();
            }
        };
    }
}
