/*
 * Integration tests for the release endpoint. Each test fetches a release view model for a board
 * and column, builds a release request from it with ReleaseRequest.from, and posts it. The tests
 * cover unknown ids, a release followed by rejected repeats, a user switch through loginAs, and
 * field validation. Before each test, prepare builds the client from the superclass's environment
 * data.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ReleaseClient;
import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.release.ReleaseViewModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertUnauthorized;

@Restore ("test-data.zip")
public class ReleaseResourceTest extends AbstractGreenHopperRestTest
{
    private ReleaseClient releaseClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        releaseClient = new ReleaseClient(getEnvironmentData());
    }

    @Test
    public void testReleasing() throws Exception
    {
        // Board 3 and column 9 exist in the restored data, while 100 and 200 do not.
        final long INVALID_RAPID_VIEW_ID = 100;
        final long INVALID_COLUMN_ID = 200;
        final long VALID_RAPID_VIEW_ID = 3;
        final long VALID_COLUMN_ID = 9;

        // An unknown board gives not found, and a valid board with an unknown column also gives
        // not found.
        Response<ReleaseViewModel> response = releaseClient.getModel(INVALID_RAPID_VIEW_ID, INVALID_COLUMN_ID);
        assertNotFound(response);

        response = releaseClient.getModel(VALID_RAPID_VIEW_ID, INVALID_COLUMN_ID);
        assertNotFound(response);

        response = releaseClient.getModel(VALID_RAPID_VIEW_ID, VALID_COLUMN_ID);
        assertOk(response);

        // The request is built from the fetched model, so it carries the values the server
        // supplied for this column.
        ReleaseRequest request = ReleaseRequest.from(response.body);
        Response<ReleaseResponse> release = releaseClient.postRelease(request);
        assertOk(response);

        // After the release, fetching the model for the same column and posting the identical
        // request are both rejected with bad request.
        response = releaseClient.getModel(VALID_RAPID_VIEW_ID, VALID_COLUMN_ID);
        assertBadRequest(response);

        release = releaseClient.postRelease(request);
        assertBadRequest(release);
    }

    @Test
    public void testReleasingNoPermission() throws Exception
    {
        // The model is fetched as the default user before loginAs switches this client to the
        // "test" user for the calls that follow.
        Response<ReleaseViewModel> response = releaseClient.getModel(3, 9);
        assertOk(response);

        releaseClient.loginAs("test");

        ReleaseRequest request = ReleaseRequest.from(response.body);
        // Posting the release as the "test" user is expected to be unauthorized.
        Response<ReleaseResponse> release = releaseClient.postRelease(request);
        assertUnauthorized(release);

        response = releaseClient.getModel(3, 9);
        assertUnauthorized(release);
    }


    @Test
    public void testParamValidation() throws Exception
    {
        Response<ReleaseViewModel> response = releaseClient.getModel(3, 9);
        assertOk(response);

        // Each case rebuilds the request from the same model, so only one field is invalid at a
        // time, and the helper is given the field name the error should be reported under.
        ReleaseRequest request = ReleaseRequest.from(response.body);
        request.versionName = "";
        Response<ReleaseResponse> releaseResponse = releaseClient.postRelease(request);
        assertBadRequest(releaseResponse);
        assertOneErrorOfType(releaseResponse, "name");

        request = ReleaseRequest.from(response.body);
        request.releaseDate = "invalid date";
        releaseResponse = releaseClient.postRelease(request);
        assertBadRequest(releaseResponse);
        assertOneErrorOfType(releaseResponse, "releaseDate");


        request = ReleaseRequest.from(response.body);
        // An empty release date is rejected under the same field as a malformed one.
        request.releaseDate = "";
        releaseResponse = releaseClient.postRelease(request);
        assertBadRequest(releaseResponse);
        assertOneErrorOfType(releaseResponse, "releaseDate");
    }
}
