package com.atlassian.webdriver.greenhopper.util.rules;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.testkit.client.RestoreDataResources;

import javax.inject.Inject;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The class-level set-up of the browser tests: restores the class's @RestoreOnce data set once,
 * before its first test. Injected (as a static @ClassRule field) by the product's runner.
 */
public class WebTestClassRules implements TestRule
{
    private final JiraTestedProduct jira;

    @Inject
    public WebTestClassRules(JiraTestedProduct jira)
    {
        this.jira = jira;
    }

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        // The statement is always wrapped; whether to restore is decided only when it runs.
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // Without a test class there is no @RestoreOnce, so nothing is restored.
                final Class<?> testClass = description.getTestClass();
                final RestoreOnce restoreOnce = testClass == null ? null : testClass.getAnnotation(RestoreOnce.class);
                if (restoreOnce != null)
                {
                    // As a class rule, this runs once per class, before the first test. Unlike the
                    // REST rules, it reads jira directly, so the product must be injected.
                    new RestoreDataResources(jira.environmentData()).restore(restoreOnce.value());
                }
                base.evaluate();
            }
        };
    }
}
