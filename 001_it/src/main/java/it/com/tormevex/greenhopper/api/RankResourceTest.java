/*
 * Tests the REST rank resource as admin: ranking issues before or after a reference issue,
 * addressed by keys, by ids or by both, and a set of bad requests that must return specific status
 * codes. Successful ranks are checked by a JQL search sorted by the managed rank field, comparing
 * the keys with the expected order. Errors are checked by status code alone. The rank field id is
 * looked up in prepare before any test builds a request.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.RankAfter;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.apache.commons.lang.StringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class RankResourceTest extends AbstractGreenHopperRestTest {
    // Id the tests expect to match no issue and no custom field, used for the not-found cases.
    private static final long UNKNOWN_ID = 99999L;

    private RankClient rankClient;
    private SearchClient searchClient;
    private ClientUtils clientUtils;
    // Managed rank field id, looked up in prepare and sent with the valid requests.
    private Long rankCustomFieldId;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        rankClient = new RankClient(environmentData);
        searchClient = new SearchClient(environmentData);
        // Logs admin in through websudo before the rank field lookup and the tests run.
        backdoor().websudo().loginAs("admin");
        clientUtils = new ClientUtils(environmentData);
        rankCustomFieldId = clientUtils.getManagedRankFieldId();
    }

    @Test
    public void testRankBeforeHappyPath() {
        //Test before with issue keys
        RankBefore rankBefore =
                new RankBefore().issueKeys(new String[] { "FULL-2", "FULL-3" }).customFieldId(rankCustomFieldId).rankBeforeKey(
                        "FULL-1");
        Response<RankResponse> response = rankClient.putRankBefore(rankBefore);
        // FULL-2 and FULL-3 placed before FULL-1 should end up in the order FULL-2, FULL-3,
        // FULL-1.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-2", "FULL-3", "FULL-1");

        //Test before with issue IDs
        rankBefore = new RankBefore().issueIds(new Long[] { 10014L, 10015L }).customFieldId(rankCustomFieldId).rankBeforeId(10013L);
        response = rankClient.putRankBefore(rankBefore);
        // The assertion expects ids 10014 and 10015, ranked before 10013, to come back as FULL-12,
        // FULL-13, FULL-11 in that order.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-12", "FULL-13", "FULL-11");

        //Test before with a mix of issue keys and IDs
        rankBefore = new RankBefore().issueIds(new Long[] { 10017L, 10018L })
                .issueKeys(new String[] { "SCRUM-1", "SCRUM-3" })
                .customFieldId(rankCustomFieldId)
                .rankBeforeId(10016L)
                .rankBeforeKey("SCRUM-2");
        // Both ids and keys are supplied, along with both a reference id and a reference key; the
        // check below covers only the three SCRUM keys.
        response = rankClient.putRankBefore(rankBefore);
        // Only the SCRUM keys are searched, so the order of the issues given by id is not checked
        // here.
        verifyIssuesAreRanked(response, rankCustomFieldId, "SCRUM-2", "SCRUM-3", "SCRUM-1");
    }

    @Test
    public void testRankBeforeErrors() {
        // No issues to rank
        RankBefore rankBefore = new RankBefore().customFieldId(rankCustomFieldId).rankBeforeKey("FULL-1");

        Response response = rankClient.putRankBefore(rankBefore);

        // A request with no issues to rank must be rejected with 400 BAD_REQUEST.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Issue to rank does not exist
        rankBefore = new RankBefore().issueKeys(new String[] { "FUNKNOWN-3" }).rankBeforeKey("FULL-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankBefore(rankBefore);

        // An unknown issue key to rank gives 404 NOT_FOUND, and so does an unknown issue id in the
        // next case.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Issue to rank does not exist
        rankBefore = new RankBefore().issueIds(new Long[] { UNKNOWN_ID }).rankBeforeKey("FULL-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankBefore(rankBefore);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // No customFieldId specified
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).rankBeforeKey("FULL-1");

        response = rankClient.putRankBefore(rankBefore);

        // Leaving out the custom field id is a 400, while naming a field that is missing or is not
        // the rank field is a 404.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Rank field does not exist
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).rankBeforeKey("FULL-1").customFieldId(UNKNOWN_ID);

        response = rankClient.putRankBefore(rankBefore);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Field exists, but not the rank field
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).rankBeforeKey("FULL-1").customFieldId(10001L);

        response = rankClient.putRankBefore(rankBefore);

        // Field 10001 is expected to exist but not to be the rank field, and the server must still
        // answer 404.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Reference id is not specified
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).customFieldId(rankCustomFieldId);

        response = rankClient.putRankBefore(rankBefore);

        // With no reference key or id the request is a 400; an unknown reference key or id below
        // is a 404.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Reference id does not exist
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).rankBeforeKey("FUNKNOWN-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankBefore(rankBefore);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Reference id does not exist
        rankBefore = new RankBefore().issueKeys(new String[] { "FULL-3" }).rankBeforeId(UNKNOWN_ID).customFieldId(rankCustomFieldId);

        response = rankClient.putRankBefore(rankBefore);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

    }

    @Test
    public void testRankAfterHappyPath() {
        //Test after with issue keys
        RankAfter rankAfter =
                new RankAfter().issueKeys(new String[] { "FULL-3", "FULL-1" }).customFieldId(rankCustomFieldId).rankAfterKey(
                        "FULL-2");
        Response<RankResponse> response = rankClient.putRankAfter(rankAfter);
        // FULL-3 and FULL-1 placed after FULL-2 should give FULL-2, FULL-3, FULL-1.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-2", "FULL-3", "FULL-1");

        //Test after with issue IDs
        rankAfter = new RankAfter().issueIds(new Long[] { 10015L, 10013L }).customFieldId(rankCustomFieldId).rankAfterId(10014L);
        response = rankClient.putRankAfter(rankAfter);
        // The assertion expects ids 10015 and 10013, ranked after 10014, to come back as FULL-12,
        // FULL-13, FULL-11.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-12", "FULL-13", "FULL-11");

        //Test after with a mix of issue keys and IDs
        rankAfter = new RankAfter().issueIds(new Long[] { 10018L, 10016L })
                .issueKeys(new String[] { "SCRUM-3", "SCRUM-1" })
                .customFieldId(rankCustomFieldId)
                .rankAfterId(10017L)
                .rankAfterKey("SCRUM-2");
        response = rankClient.putRankAfter(rankAfter);
        // As in the rank-before mix, only the SCRUM keys are checked for their final order.
        verifyIssuesAreRanked(response, rankCustomFieldId, "SCRUM-2", "SCRUM-3", "SCRUM-1");
    }

    // Grants the given project permission to everyone in the named permission scheme through the
    // backdoor.
    private void addGroupPermission(final Long schemeId, final ProjectPermissionKey permission) {
        backdoor().permissionSchemes().addEveryonePermission(schemeId, permission);
    }

    @Test
    public void testRankAfterErrors() {
        // No issues to rank
        RankAfter rankAfter = new RankAfter().customFieldId(rankCustomFieldId).rankAfterKey("FULL-1");

        Response response = rankClient.putRankAfter(rankAfter);

        // The rank-after error cases mirror the rank-before ones and expect the same status codes,
        // case by case.
        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Issue to rank does not exist
        rankAfter = new RankAfter().issueKeys(new String[] { "FUNKNOWN-3" }).rankAfterKey("FULL-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Issue to rank does not exist
        rankAfter = new RankAfter().issueIds(new Long[] { UNKNOWN_ID }).rankAfterKey("FULL-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // No customFieldId specified
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).rankAfterKey("FULL-1");

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Rank field does not exist
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).rankAfterKey("FULL-1").customFieldId(UNKNOWN_ID);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Field exists, but not the rank field
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).rankAfterKey("FULL-1").customFieldId(10001L);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Reference id is not specified
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).customFieldId(rankCustomFieldId);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.BAD_REQUEST);

        // Reference id does not exist
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).rankAfterKey("FUNKNOWN-1").customFieldId(rankCustomFieldId);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

        // Reference id does not exist
        rankAfter = new RankAfter().issueKeys(new String[] { "FULL-3" }).rankAfterId(UNKNOWN_ID).customFieldId(rankCustomFieldId);

        response = rankClient.putRankAfter(rankAfter);

        verifyErrorResponse(response, javax.ws.rs.core.Response.Status.NOT_FOUND);

    }

    // Asserts success, that each rankable change has an empty error collection, and that a
    // rank-sorted search over the given keys returns them in exactly the given order.
    private void verifyIssuesAreRanked(final Response<RankResponse> response, final Long customFieldId, final String... issueKeys) {
        ResponseStatusCodeMatcher.assertOk(response);

        for (final RankResponse.RankableChange rankResponse : response.body.rankableChanges) {
            // The message includes the errors themselves, so a failure shows what the server
            // reported.
            Assert.assertThat("Expected errors to be empty but found " + rankResponse.errors, rankResponse.errors, Matchers.is(Matchers.empty()));
        }

        // For keys SCRUM-2, SCRUM-3, SCRUM-1 and field id 10100 this gives "key IN (SCRUM-2,
        // SCRUM-3, SCRUM-1) ORDER BY cf[10100] ASC".
        final String jql = String.format("key IN (%s) ORDER BY cf[%d] ASC", StringUtils.join(issueKeys, ", "), customFieldId);
        final SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        // Checked before the copy loop, which reads as many results as there are expected keys.
        Assert.assertThat("Not getting the right number of results", searchResults.issues.size(), CoreMatchers.equalTo(issueKeys.length));

        final String[] actualKeys = new String[searchResults.issues.size()];
        for (int i = 0; i < issueKeys.length; i++) {
            actualKeys[i] = searchResults.issues.get(i).key;
        }

        Assert.assertThat("Ranking sequences do not match", actualKeys, CoreMatchers.equalTo(issueKeys));
    }

    // Compares only the HTTP status code; the body of the error is not inspected.
    private void verifyErrorResponse(final Response response, final javax.ws.rs.core.Response.Status status) {
        Assert.assertEquals("Expected different status code", status.getStatusCode(), response.statusCode);
    }
}
