/*
 * Skips a test as an assumption failure when the host's roles setting differs from the
 * annotation's, leaving the check of the host to a subclass.
 */
package com.atlassian.functest.greenhopper;

import org.junit.AssumptionViolatedException;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** Skips a test marked {@link RunWhenRolesEnabled} when the host's roles setting is not the one it asks for. */
public abstract class RolesEnabledRule implements TestRule
{
    /** Whether the host under test has application roles enabled. */
    protected abstract boolean isRolesEnabled();

    @Override
    public Statement apply(final Statement base, final Description description)
    {
        // The method's annotation wins over the class's.
        RunWhenRolesEnabled wanted = description.getAnnotation(RunWhenRolesEnabled.class);
        if (wanted == null && description.getTestClass() != null)
        {
            wanted = description.getTestClass().getAnnotation(RunWhenRolesEnabled.class);
        }
        if (wanted == null)
        {
            // Without the annotation the test runs unchanged and the host is never asked.
            return base;
        }
        final boolean enabled = wanted.enabled();
        return new Statement()
        {
            @Override
            public void evaluate() throws Throwable
            {
                // Asked when the test runs, once per test.
                final boolean actual = isRolesEnabled();
                if (actual != enabled)
                {
                    // JUnit reports this as a skipped test, not a failure; the message names the
                    // wanted and the actual setting.
                    throw new AssumptionViolatedException("Runs only when roles are " + (enabled ? "enabled" : "disabled")
                            + "; the host has them " + (actual ? "enabled" : "disabled"));
                }
                base.evaluate();
            }
        };
    }
}
