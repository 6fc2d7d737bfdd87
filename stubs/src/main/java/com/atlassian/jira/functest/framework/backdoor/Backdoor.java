/*
 * Replacement, written for this suite, of the func-test framework's backdoor, which widens the
 * test-kit one with the framework's own controls (outside code that no registry serves). Only
 * the members the suite calls.
 */
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

public class Backdoor extends com.atlassian.jira.testkit.client.Backdoor
{
    private final LicenseControl licenseControl;
    private final ApplicationRoleControl applicationRoleControl;
    private final AnalyticsEventsControl analyticsEventsControl;
    private final FlagsControl flagsControl;
    private final TerminologyClient terminologyClient;

    public Backdoor(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
        this.licenseControl = new LicenseControl(environmentData);
        this.applicationRoleControl = new ApplicationRoleControl(environmentData);
        this.analyticsEventsControl = new AnalyticsEventsControl(environmentData);
        this.flagsControl = new FlagsControl(environmentData);
        this.terminologyClient = new TerminologyClient(environmentData);
    }

    public LicenseControl license()
    {
        return licenseControl;
    }

    public ApplicationRoleControl applicationRoles()
    {
        return applicationRoleControl;
    }

    public AnalyticsEventsControl analyticsEventsControl()
    {
        return analyticsEventsControl;
    }

    public FlagsControl flags()
    {
        return flagsControl;
    }

    public TerminologyClient getTerminologyClient()
    {
        return terminologyClient;
    }
}
