/*
 * Replacement, written for this suite, of the func-test framework's suite builder (outside code
 * that no registry serves): collects JUnit 4 test classes and makes one JUnit 3 suite of them, in
 * the order added.
 */
package com.atlassian.jira.functest.framework;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import junit.framework.JUnit4TestAdapter;
import junit.framework.TestSuite;

public class FuncTestSuite
{
    private final Set<Class<?>> testClasses = new LinkedHashSet<>();

    public FuncTestSuite addTests(Collection<? extends Class<?>> classes)
    {
        testClasses.addAll(classes);
        return this;
    }

    /** One suite with each class run by its own JUnit 4 runner. */
    public TestSuite createTest()
    {
        final TestSuite suite = new TestSuite(getClass().getSimpleName());
        for (Class<?> testClass : testClasses)
        {
            suite.addTest(new JUnit4TestAdapter(testClass));
        }
        return suite;
    }
}
