/*
 * Replacement, written for this suite, of the distributed runner's test-case name (outside code
 * that no registry serves): a test class and one of its methods. Only the members the suite calls,
 * and those the runner's replacement needs.
 */
package com.atlassian.buildeng.hallelujah.api.model;

import java.util.Objects;

public class TestCaseName
{
    private final String className;
    private final String methodName;

    public TestCaseName(String className, String methodName)
    {
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TestCaseName && className.equals(((TestCaseName) o).className)
                && Objects.equals(methodName, ((TestCaseName) o).methodName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(className, methodName);
    }

    @Override
    public String toString()
    {
        return className + "#" + methodName;
    }
}
