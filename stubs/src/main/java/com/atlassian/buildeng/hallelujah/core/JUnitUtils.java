/*
 * Replacement, written for this suite, of the distributed runner's JUnit utilities (outside code
 * that no registry serves). Only the members the suite calls, and those the runner needs.
 */
package com.atlassian.buildeng.hallelujah.core;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.runner.Describable;
import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;

public final class JUnitUtils
{
    private JUnitUtils()
    {
    }

    /** One runnable test case: a JUnit 3 test method or one method of a JUnit 4 class. */
    public static Test testFromTestCaseName(TestCaseName name)
    {
        return new NamedTestCase(name);
    }

    /** Every single test case of a suite, by name, in suite order. */
    public static List<TestCaseName> testCaseNames(Test test)
    {
        final List<TestCaseName> names = new ArrayList<>();
        addTestCaseNames(test, names);
        return names;
    }

    private static void addTestCaseNames(Test test, List<TestCaseName> names)
    {
        if (test instanceof NamedTestCase)
        {
            names.add(((NamedTestCase) test).name);
        }
        else if (test instanceof TestCase)
        {
            names.add(new TestCaseName(test.getClass().getName(), ((TestCase) test).getName()));
        }
        else if (test instanceof TestSuite)
        {
            for (Enumeration<Test> tests = ((TestSuite) test).tests(); tests.hasMoreElements(); )
            {
                addTestCaseNames(tests.nextElement(), names);
            }
        }
        else if (test instanceof Describable)
        {
            addDescriptionNames(((Describable) test).getDescription(), names);
        }
        else
        {
            throw new IllegalArgumentException("Not a test case nor a suite: " + test);
        }
    }

    private static void addDescriptionNames(Description description, List<TestCaseName> names)
    {
        if (description.isTest())
        {
            names.add(new TestCaseName(description.getClassName(), description.getMethodName()));
        }
        for (Description child : description.getChildren())
        {
            addDescriptionNames(child, names);
        }
    }

    /** Runs the named case when run; the class is loaded then, by the context class loader. */
    private static final class NamedTestCase implements Test, Describable
    {
        private final TestCaseName name;

        private NamedTestCase(TestCaseName name)
        {
            this.name = name;
        }

        @Override
        public int countTestCases()
        {
            return 1;
        }

        @Override
        public void run(TestResult result)
        {
            final Test test;
            try
            {
                test = createTest();
            }
            catch (Exception e)
            {
                result.startTest(this);
                result.addError(this, e);
                result.endTest(this);
                return;
            }
            test.run(result);
        }

        private Test createTest() throws ClassNotFoundException, NoTestsRemainException
        {
            final Class<?> testClass = Class.forName(name.getClassName(), true, Thread.currentThread().getContextClassLoader());
            if (TestCase.class.isAssignableFrom(testClass))
            {
                return TestSuite.createTest(testClass, name.getMethodName());
            }
            final JUnit4TestAdapter adapter = new JUnit4TestAdapter(testClass);
            adapter.filter(Filter.matchMethodDescription(Description.createTestDescription(testClass, name.getMethodName())));
            return adapter;
        }

        @Override
        public Description getDescription()
        {
            return Description.createTestDescription(name.getClassName(), name.getMethodName());
        }

        @Override
        public String toString()
        {
            return name.toString();
        }
    }
}
