/*
 * Browser tests of the issue links section in the work mode detail view. One test opens an issue
 * with no links and expects the section to be empty. The other creates an issue link and a remote
 * link over REST before opening the board, checks that two links render, deletes one, and waits
 * until one remains. Per-test REST clients are built in setup, and goToWorkMode must run after any
 * data creation so the board shows it.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.RemoteIssueLinkCreateOrUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.IssueLink;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.IssueLinksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.util.TimedMatchers;

import javax.inject.Inject;

import org.hamcrest.CoreMatchers;
import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce("active-sprint-data.zip")
public class IssueLinkRenderingTest extends BaseEditableDetailsViewWebTest {

    /**
     * These REST clients are rebuilt before each test from the environment data.
     */
    private IssueClient issueClient;
    private LinkIssueClient linkIssueClient;

    private WorkMode workMode;

    @Inject
    protected PageElementFinder elementFinder;

    @Before
    public void setup() {
        issueClient = new IssueClient(getEnvironmentData());
        linkIssueClient = new LinkIssueClient(getEnvironmentData());
    }

    /**
     * The board is opened through the base class and the work mode is kept for the test.
     */
    private void goToWorkMode() {
        workMode = prepareWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
    }

    @Test
    public void testNoVisibleIssueLinks() {
        goToWorkMode();
        IssueLinksSection issueLinksSection = workMode.getDetailsView("PRO-3")
                .goToIssueLinksSection();
        // The linking module element must be absent, and this is polled until false, in addition
        // to the section's link list being empty.
        Poller.waitUntilFalse("IssueLinks should not be rendered", elementFinder.find(By.id("linkingmodule")).timed().isPresent());
        Assert.assertThat("IssueLinks should be empty", issueLinksSection.getIssueLinks().isEmpty(), CoreMatchers.is(true));
    }

    @Test
    public void testVisibleIssueLinks() {
        createIssueAndWebLinks();
        // The remote link is checked through REST before the UI is loaded.
        Assert.assertThat("1 new remote link was created", issueClient.getRemoteIssueLinks("PRO-11"), IsCollectionWithSize.hasSize(1));
        goToWorkMode();
        IssueLinksSection issueLinks = workMode.getDetailsView("PRO-11")
                .goToIssueLinksSection();

        // The section is scrolled into view before its links are read.
        issueLinks.ensureInTheViewPort();

        // Two entries are expected: the issue link and the remote link created in setup.
        Assert.assertThat("Issue Links shows 2 links", issueLinks.getIssueLinks(), IsCollectionWithSize.hasSize(2));

        // Test delete
        IssueLink issueLink = issueLinks.getIssueLinks().get(0);
        // delete returns the refreshed section, which replaces the old reference.
        issueLinks = issueLink.delete();
        // The count is polled through a method reference, because the removal renders
        // asynchronously.
        TimedMatchers.waitUntil("Issue Links shows 1 link", issueLinks::getIssueLinks, IsCollectionWithSize.hasSize(1));
    }

    private void createIssueAndWebLinks() {
        String issueToLinkTo = "PRO-9";
        // The request creates a link of type Blocks, with the linked issue on the inward side and
        // the other issue on the outward side.
        LinkRequest linkRequest = new LinkRequest().type(ResourceRef.withName("Blocks"))
                .inwardIssue(ResourceRef.withKey("PRO-11"))
                .outwardIssue(ResourceRef.withKey(issueToLinkTo));
        linkIssueClient.linkIssues(linkRequest);

        // A remote link with a title, a relationship text and an external URL is added to the same
        // issue, giving it the second link.
        RemoteIssueLinkCreateOrUpdateRequest linkedSiteRequest = new RemoteIssueLinkCreateOrUpdateRequest();
        linkedSiteRequest.title("Google");
        linkedSiteRequest.relationship("links to");
        linkedSiteRequest.url("http://www.google.com");
        issueClient.createOrUpdateRemoteIssueLink("PRO-11", linkedSiteRequest);
    }
}
