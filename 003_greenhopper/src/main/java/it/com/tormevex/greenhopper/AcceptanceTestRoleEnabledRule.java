/*
 * Supplies the roles-enabled check for the inherited rule by asking the injected Jira instance's
 * backdoor whether application roles are enabled.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.functest.greenhopper.RolesEnabledRule;
import com.atlassian.jira.pageobjects.JiraTestedProduct;

import javax.inject.Inject;

public class AcceptanceTestRoleEnabledRule extends RolesEnabledRule {
    @Inject
    private JiraTestedProduct jira;

    @Override
    protected boolean isRolesEnabled() {
        return jira.backdoor().applicationRoles().isEnabled();
    }
}
