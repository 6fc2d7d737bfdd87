/*
 * Tests how the fixed details view on the active-sprint scrum board lists an issue's links. Data
 * is restored once for the whole class, so both tests share one dataset: one test reads PRO-3,
 * which it expects to have no links, and the other adds links only to PRO-11. prepare enables the
 * editable-details-view dark feature and opens the board with PRO-3's details shown. It then
 * builds the REST clients that testVisibleIssueLinks uses to create links before checking the
 * rendered count.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.fixed;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.RemoteIssueLinkCreateOrUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkRequest;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.FixedDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed.IssueLinksSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

/**
 * Tests that a linked issue is properly rendered.
 */
@RestoreOnce ("active-sprint-data.zip")
public class IssueLinkRenderingTest extends AbstractGreenHopperWebTest
{
    // REST client used to add a remote web link to an issue and to read that issue's remote links
    // back.
    private IssueClient issueClient;
    private LinkIssueClient linkIssueClient;
    private WorkMode workMode;

    @Override
    public void prepare()
    {
        super.prepare();
        // The dark feature is turned on before the board is opened so the page loads with that
        // feature already set.
        backdoor().darkFeatures().enableForSite(DarkFeature.EDITABLE_DETAILS_VIEW.getEmergencyDisabledKey());
        workMode = prepareWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
        // Leaves PRO-3's details view open on its comments section, so each test starts with a
        // details view already shown.
        workMode.<FixedDetailsView>getDetailsView("PRO-3").goToCommentsSection();
        issueClient = new IssueClient(getEnvironmentData());
        linkIssueClient = new LinkIssueClient(getEnvironmentData());
    }

    @Test
    public void testNoVisibleIssueLinks()
    {
        final IssueLinksSection issueLinks = workMode.<FixedDetailsView>getDetailsView("PRO-3").goToIssueLinksSection();
        // The section is scrolled into view before its link elements are read.
        issueLinks.ensureInTheViewPort();
        assertThat("IssueLinks should be empty", issueLinks.getIssueLinks().isEmpty(), is(true));
    }

    @Test
    public void testVisibleIssueLinks()
    {
        String issueToLinkTo = "PRO-9";
        // Links PRO-11 (inward) and PRO-9 (outward) with the "Blocks" type, which gives PRO-11 one
        // issue-to-issue link.
        final LinkRequest linkRequest = new LinkRequest()
                .type(ResourceRef.withName("Blocks"))
                .inwardIssue(ResourceRef.withKey("PRO-11"))
                .outwardIssue(ResourceRef.withKey(issueToLinkTo));
        linkIssueClient.linkIssues(linkRequest);

        final RemoteIssueLinkCreateOrUpdateRequest linkedSiteRequest = new RemoteIssueLinkCreateOrUpdateRequest();
        linkedSiteRequest.title("Google");
        linkedSiteRequest.relationship("links to");
        linkedSiteRequest.url("http://www.google.com");
        issueClient.createOrUpdateRemoteIssueLink("PRO-11", linkedSiteRequest);
        // Checks for exactly one remote link, which holds only if PRO-11 had none before this test
        // ran.
        assertThat("1 new remote link was created", issueClient.getRemoteIssueLinks("PRO-11").size(), is(1));

        final FixedDetailsView detailsView = (FixedDetailsView) workMode.getDetailsView("PRO-11");
        // Waits until the details view for PRO-11 is shown before moving to its links section.
        detailsView.waitUntilVisible();
        final IssueLinksSection issueLinks = detailsView.goToIssueLinksSection();
        issueLinks.ensureInTheViewPort();
        // Two is the issue link to PRO-9 plus the one remote web link, so both kinds must appear
        // in this section.
        assertThat("Issue Links shows 2 links", issueLinks.getIssueLinks().size(), is(2));

    }
}
