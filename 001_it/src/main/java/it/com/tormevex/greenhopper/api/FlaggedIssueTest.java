/*
 * Integration test, run against data restored from test-data.zip, that deletes a custom field,
 * flags issue FULL-1, creates a new Story in project FULL, and then checks that the new issue does
 * not come back flagged. The three clients are all built from the same environment data in setup,
 * before each test.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.FlagClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.google.common.collect.Sets;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

@Restore("test-data.zip")
public class FlaggedIssueTest extends AbstractGreenHopperRestTest {

    private FlagClient flagClient;
    private ClientUtils clientUtils;
    private Backdoor backdoor;

    /**
     * Runs before each test, so every test gets new flag, issue and backdoor clients bound to the
     * current environment.
     */
    @Before
    public void setup() {
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        flagClient = new FlagClient(environmentData);
        clientUtils = new ClientUtils(environmentData);
        backdoor = new Backdoor(environmentData);
    }

    @Test
    public void testFlaggingIssueDoesNotCauseNewIssuesToBeCreatedFlagged() throws Exception {

        // given that the custom field is removed
        backdoor.customFields().deleteCustomField("customfield_10000");

        // when one issue is flagged
        flagClient.flag(Sets.newHashSet("FULL-1"));

        // and another issue is created
        IssueCreateResponse newIssue = clientUtils.createIssue("Story", "FULL", "Some summary");

        // then the new issue should not be flagged
        boolean isFlagged = ResponseStatusCodeMatcher.assertOk(flagClient.isFlagged(newIssue.key));


        // assertOk checks the isFlagged response status and returns its boolean body; true fails
        // here with the message below.
        TestCase.assertFalse("New issue should not be flagged.", isFlagged);

    }

}
