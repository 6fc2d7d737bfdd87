package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.jira.functest.framework.backdoor.Backdoor;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;
import it.com.tormevex.greenhopper.AcceptanceTestRoleEnabledRule;

import javax.inject.Inject;

import org.junit.Rule;

/**
 * Base of the acceptance tests that set up their own projects on a live instance: each test is
 * skipped when the host's application roles setting is not the one it asks for
 * (@RunWhenRolesEnabled).
 */
public abstract class AbstractAcceptanceTest extends AbstractGreenHopperWebTest
{
    @Inject
    protected static Backdoor backdoor;

    @Inject
    @Rule
    public AcceptanceTestRoleEnabledRule roleEnabledRule;
}
