/*
 * Tests version creation through VersionsClient against a data set restored once for the class.
 * One test posts a series of VersionModel requests built by a helper, each with a project, a name,
 * a description and a release date one month ahead. It expects the valid variants back unchanged
 * and the rest rejected with bad request or unauthorized. Dates are sent and compared as strings
 * in the formatter's pattern, so the response must use the same text.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.VersionsClient;
import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.text.SimpleDateFormat;

import org.hamcrest.Matchers;
import org.joda.time.MutableDateTime;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.PROJECT_ID;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertUnauthorized;
import static org.junit.Assert.assertThat;

@RestoreOnce("active-sprint-data.zip")
public class VersionsResourceTest extends AbstractGreenHopperRestTest
{
    private VersionsClient versionsClient;
    private SimpleDateFormat dateFormatter;

    @Override
    public void prepare()
    {
        super.prepare();
        // The pattern gives the day without padding, a short month name and a two-digit year;
        // request and response dates are compared as this exact text.
        dateFormatter = new SimpleDateFormat("d/MMM/yy");
        versionsClient = new VersionsClient(getEnvironmentData());
    }

    @Test
    public void testCreateVersion()
    {
        // This start date is one month from now, the same day as the helper's release dates, and
        // is moved one day later further down.
        MutableDateTime startDate = new MutableDateTime();
        startDate.addMonths(1);
        VersionModel futureModel = createNewVersionWithFutureReleaseDate();
        Response<VersionModel> response = versionsClient.postVersion(futureModel);
        assertVersionModel(futureModel, response);

        // Accepted with no dates at all: the release date is cleared and no start date is set.
        VersionModel noDatesModel = createNewVersionWithFutureReleaseDate();
        noDatesModel.name = "no Dates version";
        noDatesModel.releaseDate = null;
        response = versionsClient.postVersion(noDatesModel);
        assertVersionModel(noDatesModel, response);

        // Accepted with a start date but no release date.
        VersionModel startDateModel = createNewVersionWithFutureReleaseDate();
        startDateModel.name = "start date version";
        startDateModel.releaseDate = null;
        startDateModel.startDate = dateFormatter.format(startDate.toDate());
        response = versionsClient.postVersion(startDateModel);
        assertVersionModel(startDateModel, response);

        // Now the start date falls one day after the release date of one month ahead; this request
        // also reuses the name of the first version and is expected to be rejected.
        startDate.addDays(1);
        futureModel = createNewVersionWithFutureReleaseDate();
        futureModel.startDate = dateFormatter.format(startDate.toDate());
        response = versionsClient.postVersion(futureModel);
        assertBadRequest(response);

        // This repeats the first request exactly, which was accepted above, so posting it again is
        // expected to fail.
        futureModel = createNewVersionWithFutureReleaseDate();
        response = versionsClient.postVersion(futureModel);
        assertBadRequest(response);

        VersionModel noNameModel = createNewVersionWithFutureReleaseDate();
        // An empty name is expected to be rejected.
        noNameModel.name = "";
        response = versionsClient.postVersion(noNameModel);
        assertBadRequest(response);

        VersionModel noProjectModel = createNewVersionWithFutureReleaseDate();
        noProjectModel.projectId = null;
        response = versionsClient.postVersion(noProjectModel);
        assertBadRequest(response);

        VersionModel notAdminModel = createNewVersionWithFutureReleaseDate();
        notAdminModel.name = "not admin version";
        // The same valid request fails with unauthorized when sent as the user notadmin.
        response = versionsClient.loginAs("notadmin").postVersion(notAdminModel);
        assertUnauthorized(response);
    }

    /**
     * Builds a fresh request for each call, with the release date set one month from the current
     * time and formatted with dateFormatter.
     */
    private VersionModel createNewVersionWithFutureReleaseDate()
    {
        final VersionModel model = new VersionModel();
        model.projectId = PROJECT_ID;
        model.name = "version name";
        model.description = "version description";
        final MutableDateTime releaseDate = new MutableDateTime();
        releaseDate.addMonths(1);
        model.releaseDate = dateFormatter.format(releaseDate.toDate());
        return model;
    }

    /**
     * assertOk both checks the status and returns the body, which must echo every requested field;
     * a null date in the request must come back null.
     */
    private void assertVersionModel(final VersionModel requestModel, final Response<VersionModel> response)
    {
        final VersionModel createdVersionModel = assertOk(response);
        assertThat(createdVersionModel.projectId, Matchers.is(requestModel.projectId));
        assertThat(createdVersionModel.name, Matchers.is(requestModel.name));
        assertThat(createdVersionModel.description, Matchers.is(requestModel.description));
        assertThat(createdVersionModel.startDate, Matchers.is(requestModel.startDate));
        assertThat(createdVersionModel.releaseDate, Matchers.is(requestModel.releaseDate));
    }
}
