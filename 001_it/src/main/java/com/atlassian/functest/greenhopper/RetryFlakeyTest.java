/*
 * Wraps a test in a JUnit rule that reruns it on failure when the method or its class carries the
 * annotation; the statement stops at the first pass and logs each failure.
 */
package com.atlassian.functest.greenhopper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.AssumptionViolatedException;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.LoggerFactory;

/** A test known to fail now and then: it is run again, up to {@link #attempts()} times in all, until it passes. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface RetryFlakeyTest
{
    // Runs in all, counting the first; the rule treats 0 or less as 1.
    int attempts() default 3;

    /** The rule that does the retrying; the test rule chains hold it. */
    class Rule implements TestRule
    {
        @Override
        public Statement apply(final Statement base, final Description description)
        {
            // An annotation on the method wins over one on the class.
            RetryFlakeyTest retry = description.getAnnotation(RetryFlakeyTest.class);
            if (retry == null && description.getTestClass() != null)
            {
                retry = description.getTestClass().getAnnotation(RetryFlakeyTest.class);
            }
            if (retry == null)
            {
                return base;
            }
            // At least one run, which also keeps last non-null at the final throw.
            final int attempts = Math.max(1, retry.attempts());
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    Throwable last = null;
                    for (int attempt = 1; attempt <= attempts; attempt++)
                    {
                        try
                        {
                            base.evaluate();
                            return;
                        }
                        catch (AssumptionViolatedException e)
                        {
                            // A skipped test is passed on at once, not retried or logged as
                            // failed.
                            throw e;
                        }
                        catch (Throwable t)
                        {
                            last = t;
                            LoggerFactory.getLogger(RetryFlakeyTest.class).warn("{} failed on attempt {} of {}: {}",
                                    description.getDisplayName(), attempt, attempts, t.toString());
                        }
                    }
                    // Only the last failure reaches JUnit. With attempts 3 and failures on runs 1
                    // and 2, two warnings are logged and the test passes.
                    throw last;
                }
            };
        }
    }
}
