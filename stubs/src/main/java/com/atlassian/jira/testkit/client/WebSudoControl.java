/*
 * Replacement, written for this suite, of the test-kit client's web-sudo control (the suite only picks its user) (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.testkit.client;

public class WebSudoControl extends BackdoorControl<WebSudoControl>
{
    public WebSudoControl(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }
}
