/*
 * Checks that linking a page to sprint 3 through the sprint pages REST client, against the
 * restored active-sprint data, is answered with a 500 status.
 */
package it.com.tormevex.greenhopper.api.integration;

import com.atlassian.functest.greenhopper.rest.internal.client.SprintPagesClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("active-sprint-data.zip")
public class SprintRemoteLinkAggregatorTest extends AbstractGreenHopperRestTest {
    SprintPagesClient sprintPagesClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        // Rebuilt before every test, after the base preparation has run, so each test gets a fresh
        // client.
        sprintPagesClient = new SprintPagesClient(getEnvironmentData());
    }

    @Test
    public void testNoApplinkedConfluence() {
        final SprintPagesClient.LinkPageToSprintModel linkModel = new SprintPagesClient.LinkPageToSprintModel();
        linkModel.pageId = "uniquePageId";
        linkModel.pageTitle = "Page Title";

        // The response carries no body, so only its status code is checked by the matcher.
        Response<Void> response = sprintPagesClient.linkPage(3L, linkModel);
        Assert.assertThat(response, ResponseStatusCodeMatcher.INTERNAL_SERVER_ERROR);
    }
}
