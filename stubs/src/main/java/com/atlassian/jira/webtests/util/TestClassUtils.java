/*
 * Replacement, written for this suite, of the func-test framework's test-class checks (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.webtests.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Test;

public final class TestClassUtils
{
    private TestClassUtils()
    {
    }

    /** A concrete class with at least one public @Test method of its own or inherited. */
    public static boolean isJunit4TestClas(Class<?> testClass)
    {
        if (testClass.isInterface() || Modifier.isAbstract(testClass.getModifiers()))
        {
            return false;
        }
        for (Method method : testClass.getMethods())
        {
            if (method.isAnnotationPresent(Test.class))
            {
                return true;
            }
        }
        return false;
    }
}
