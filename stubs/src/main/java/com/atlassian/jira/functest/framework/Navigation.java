/*
 * Replacement, written for this suite, of the func-test framework's page navigation (outside code
 * that no registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework;

public class Navigation
{
    private final WebTester tester;

    public Navigation(WebTester tester)
    {
        this.tester = tester;
    }

    public IssueNavigation issue()
    {
        return new IssueNavigation();
    }

    public class IssueNavigation
    {
        /** Opens the issue's page, {base}/browse/{key}. */
        public void gotoIssue(String issueKey)
        {
            tester.gotoPage("/browse/" + issueKey);
        }
    }
}
