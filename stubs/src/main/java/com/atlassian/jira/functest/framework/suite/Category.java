/*
 * Replacement, written for this suite, of the func-test framework's test categories (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework.suite;

public enum Category
{
    WEBDRIVER_TEST,
    VISUAL_REGRESSION
}
