/*
 * Integration tests for one scrum board's working-days settings, run against the active-sprint
 * data set named in @Restore. Each test reads or changes that board's settings through REST
 * clients built in prepare. checkNonWorkingDaysCount reads the board's edit model after each
 * change and counts its non-working days. Weekday flags are changed by sending back the weekday
 * model read from the board after editing it. Non-working days are added and removed by date
 * string, and the rates call covers a fixed span of about one month.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.WorkingDaysClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.DeleteViewResponse;
import com.atlassian.functest.greenhopper.rest.internal.model.board.report.WorkRateData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.workingdays.WeekDaysModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.core.Is;
import org.joda.time.DateTime;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@Restore ("active-sprint-data.zip")
public class WorkingDaysResourceTest extends AbstractGreenHopperRestTest
{
    // Package-private clients, assigned in prepare after the superclass setup.
    RapidViewClient rapidViewClient;
    RapidViewConfigClient rapidViewConfigClient;
    WorkingDaysClient workingDaysClient;

    @Override
    public void prepare()
    {
        super.prepare();
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        rapidViewConfigClient = new RapidViewConfigClient(getEnvironmentData());
        workingDaysClient = new WorkingDaysClient(getEnvironmentData());
    }

    @Test
    public void testChangeWorkingDays() throws Exception
    {
        // All seven days start as working days in the restored data, and the later assertions rely
        // on that.
        Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final WeekDaysModel weekDaysConfig = configModel.body.workingDaysConfig.weekDays;
        assertTrue(weekDaysConfig.monday);
        assertTrue(weekDaysConfig.tuesday);
        assertTrue(weekDaysConfig.wednesday);
        assertTrue(weekDaysConfig.thursday);
        assertTrue(weekDaysConfig.friday);
        assertTrue(weekDaysConfig.saturday);
        assertTrue(weekDaysConfig.sunday);

        // The model from the edit view is changed in place and sent as it is, so any other fields
        // it holds go back unchanged.
        weekDaysConfig.monday = false;
        weekDaysConfig.tuesday = false;
        weekDaysConfig.wednesday = false;
        weekDaysConfig.thursday = false;
        weekDaysConfig.friday = false;
        weekDaysConfig.saturday = false;
        weekDaysConfig.sunday = false;

        // The assertions check only what the PUT returns; the edit model is not read again.
        final Response<WeekDaysModel> workingDaysModelResponse = workingDaysClient.putWeekdays(weekDaysConfig);
        assertOk(workingDaysModelResponse);
        assertFalse(workingDaysModelResponse.body.monday);
        assertFalse(workingDaysModelResponse.body.tuesday);
        assertFalse(workingDaysModelResponse.body.wednesday);
        assertFalse(workingDaysModelResponse.body.thursday);
        assertFalse(workingDaysModelResponse.body.friday);
        assertFalse(workingDaysModelResponse.body.saturday);
        assertFalse(workingDaysModelResponse.body.sunday);
    }

    @Test
    public void testNonWorkingDays() throws Exception
    {
        // The count starts at zero, so each count below is exact. Adding the second date again
        // leaves 2, which shows a duplicate date is not stored twice. Removing that date a second
        // time leaves the count at 1, so the other day stays.
        checkNonWorkingDaysCount(0);
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-11");
        checkNonWorkingDaysCount(1);
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-12");
        checkNonWorkingDaysCount(2);
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-12");
        checkNonWorkingDaysCount(2);

        workingDaysClient.postRemoveNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-12");
        checkNonWorkingDaysCount(1);
        workingDaysClient.postRemoveNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-12");
        checkNonWorkingDaysCount(1);
        workingDaysClient.postRemoveNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-11");
        checkNonWorkingDaysCount(0);
    }
    
    @Test
    public void testDeleteViewWithNonWorkingDays() throws Exception
    {
        // Two non-working days are added first so that the delete runs on a board that still has
        // them; only the status of the delete is checked.
        checkNonWorkingDaysCount(0);
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-11");
        checkNonWorkingDaysCount(1);
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-12");
        checkNonWorkingDaysCount(2);
        Response<DeleteViewResponse> response = rapidViewClient.deleteView(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ResponseStatusCodeMatcher.assertOk(response);
    }

    @Test
    public void testGetRates() throws Exception
    {
        // The added day falls inside the queried span. DateTime uses the default time zone, so
        // both bounds are local times, passed as epoch milliseconds. The expected count of three
        // is tied to this span and to the board's data.
        workingDaysClient.postAddNonWorkingDay(ActiveSprintDataSet.RapidViews.SCRUM.id, "2012-12-25");
        final DateTime startDate = new DateTime(2012, 12, 1, 1, 1, 1);
        final DateTime endDate = new DateTime(2013, 1, 1, 1, 1, 1);
        final Response<WorkRateData> response = workingDaysClient.getRates(
                ActiveSprintDataSet.RapidViews.SCRUM.id, startDate.getMillis(), endDate.getMillis());
        final List<WorkRateData.RateEntry> rates = response.body.rates;
        assertThat(rates.size(), Is.is(3));
    }

    private void checkNonWorkingDaysCount(int expectedCount)
    {
        // Fetches the whole edit model of the SCRUM board and fails first on a non-OK status, so a
        // failed read is not mistaken for a wrong count.
        Response<RapidViewEditModel> configModel = rapidViewConfigClient.getEditModel(ActiveSprintDataSet.RapidViews.SCRUM.id);
        ResponseStatusCodeMatcher.assertOk(configModel);
        assertEquals("Expected " + expectedCount + " non working days", expectedCount, configModel.body.workingDaysConfig.nonWorkingDays.size());
    }
}
