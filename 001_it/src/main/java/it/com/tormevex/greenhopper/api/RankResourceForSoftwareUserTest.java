/*
 * Checks that ranking issues through the REST rank resource depends on the user's product access:
 * a core user gets 403 FORBIDDEN, while a software user in the jira-developers group can rank
 * before and after. A software licence is set before the shared preparation runs. Successful cases
 * are confirmed by running a JQL search ordered by the rank field and comparing the returned keys
 * with the expected order.
 */
package it.com.tormevex.greenhopper.api;

import com.atlassian.functest.greenhopper.rest.api.RankAfter;
import com.atlassian.functest.greenhopper.rest.api.RankBefore;
import com.atlassian.functest.greenhopper.rest.api.RankClient;
import com.atlassian.functest.greenhopper.rest.api.rank.RankResponse;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import org.apache.commons.lang.StringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class RankResourceForSoftwareUserTest extends BaseJiraSoftwareLicenseTest {

    private RankClient rankClient;
    private SearchClient searchClient;
    private ClientUtils clientUtils;
    // Id of the managed rank field, looked up in prepare and used both in requests and in the JQL
    // ORDER BY clause.
    private Long rankCustomFieldId;

    @Override
    @Before
    public void prepare() {
        // The licence is set before the superclass preparation, which then runs with it in place.
        setValidSoftwareLicense();
        super.prepare();
        final JIRAEnvironmentData environmentData = getEnvironmentData();
        rankClient = new RankClient(environmentData);
        searchClient = new SearchClient(environmentData);
        clientUtils = new ClientUtils(environmentData);
        rankCustomFieldId = clientUtils.getManagedRankFieldId();
    }

    @Test
    public void testRankAfterErrorForNonSoftwareUser() {
        // The core user gets no group change here, unlike the software cases.
        login(Users.CORE);
        final RankAfter rankAfter =
                new RankAfter().issueKeys(new String[] { "FULL-3", "FULL-1" }).customFieldId(rankCustomFieldId).rankAfterKey(
                        "FULL-2");

        // The request is sent as the core user; only the status code is checked.
        final Response response = rankClient.loginAs(Users.CORE.getUsername()).putRankAfter(rankAfter);

        Assert.assertThat("Expected response to return 403 FORBIDDEN", response, ResponseStatusCodeMatcher.FORBIDDEN);
    }

    @Test
    public void testRankAfterSuccessForSoftwareUser() {
        // The software user is added to jira-developers before logging in and sending the request.
        addUserToGroups(Users.SOFTWARE, "jira-developers");
        login(Users.SOFTWARE);
        final RankAfter rankAfter =
                new RankAfter().issueKeys(new String[] { "FULL-3", "FULL-1" }).customFieldId(rankCustomFieldId).rankAfterKey(
                        "FULL-2");

        final Response<RankResponse> response = rankClient.loginAs(Users.SOFTWARE.getUsername()).putRankAfter(rankAfter);

        // Ranking FULL-3 then FULL-1 after FULL-2 should leave the three issues ordered FULL-2,
        // FULL-3, FULL-1.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-2", "FULL-3", "FULL-1");
    }

    @Test
    public void testRankBeforeErrorForNonSoftwareUser() {
        login(Users.CORE);
        final RankBefore rankBefore =
                new RankBefore().issueKeys(new String[] { "FULL-2", "FULL-3" }).customFieldId(rankCustomFieldId).rankBeforeKey(
                        "FULL-1");

        final Response response = rankClient.loginAs(Users.CORE.getUsername()).putRankBefore(rankBefore);

        Assert.assertThat("Expected response to return 403 FORBIDDEN", response, ResponseStatusCodeMatcher.FORBIDDEN);
    }

    @Test
    public void testRankBeforeSuccessForSoftwareUser() {
        addUserToGroups(Users.SOFTWARE, "jira-developers");
        login(Users.SOFTWARE);
        final RankBefore rankBefore =
                new RankBefore().issueKeys(new String[] { "FULL-2", "FULL-3" }).customFieldId(rankCustomFieldId).rankBeforeKey(
                        "FULL-1");

        final Response<RankResponse> response = rankClient.loginAs(Users.SOFTWARE.getUsername()).putRankBefore(rankBefore);

        // Ranking FULL-2 then FULL-3 before FULL-1 gives the same final order as the rank-after
        // case.
        verifyIssuesAreRanked(response, rankCustomFieldId, "FULL-2", "FULL-3", "FULL-1");
    }

    // Asserts the call succeeded, that no rankable change reported errors, and that a search over
    // the given keys sorted by rank returns them in exactly the given order.
    private void verifyIssuesAreRanked(final Response<RankResponse> response, final Long customFieldId, final String... issueKeys) {
        ResponseStatusCodeMatcher.assertOk(response);

        for (final RankResponse.RankableChange rankResponse : response.body.rankableChanges) {
            Assert.assertThat(rankResponse.errors.size(), Matchers.is(0));
        }

        // For keys FULL-2, FULL-3, FULL-1 and field id 10100 this builds "key IN (FULL-2, FULL-3,
        // FULL-1) ORDER BY cf[10100] ASC".
        final String jql = String.format("key IN (%s) ORDER BY cf[%d] ASC", StringUtils.join(issueKeys, ", "), customFieldId);
        final SearchResult searchResults = searchClient.postSearch(new SearchRequest().jql(jql));

        // The count is checked first because the loop below indexes the results by the number of
        // expected keys, not by the number of results.
        Assert.assertThat("Not getting the right number of results", searchResults.issues.size(), CoreMatchers.equalTo(issueKeys.length));

        final String[] actualKeys = new String[searchResults.issues.size()];
        for (int i = 0; i < issueKeys.length; i++) {
            actualKeys[i] = searchResults.issues.get(i).key;
        }

        Assert.assertThat("Ranking sequences do not match", actualKeys, CoreMatchers.equalTo(issueKeys));
    }
}
