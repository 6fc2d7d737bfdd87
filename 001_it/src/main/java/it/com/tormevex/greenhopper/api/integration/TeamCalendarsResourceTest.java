/*
 * Exercises the sprint-list resource, which takes either a query string or a saved filter id.
 * Input that is missing, malformed, empty or names an unknown filter is probed with HEAD requests
 * that must return 400. A valid filter and a valid query must both yield the same three sprints,
 * checked in one shared helper. Each test uses a client created fresh in prepare.
 */
package it.com.tormevex.greenhopper.api.integration;

import com.atlassian.functest.greenhopper.rest.integration.client.TeamCalendarsClient;
import com.atlassian.functest.greenhopper.rest.integration.model.TeamCalendarsSprintList;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.hamcrest.CoreMatchers;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("active-sprint-data.zip")
public class TeamCalendarsResourceTest extends AbstractGreenHopperRestTest {

    private TeamCalendarsClient teamCalendarsClient;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        teamCalendarsClient = new TeamCalendarsClient(getEnvironmentData());
    }

    @Test
    public void testGetWithoutParamsList() throws Exception {
        log("Beginning actual test");

        // HEAD fetches only the status line and headers, so no body is parsed for the error cases.
        ClientResponse clientResponse = teamCalendarsClient.getSprintListResource(null, null).head();

        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void testGetListWithInvalidQuery() throws Exception {
        log("Beginning actual test");

        ClientResponse clientResponse = teamCalendarsClient.getSprintListResource("project =", null).head();

        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void testGetListWithEmptyQuery() throws Exception {
        log("Beginning actual test");

        ClientResponse clientResponse = teamCalendarsClient.getSprintListResource("", null).head();

        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void testGetListWithInvalidFilterId() throws Exception {
        log("Beginning actual test");

        // Filter id 99999 is expected not to exist in the restored data, so the resource rejects
        // it as a bad request.
        ClientResponse clientResponse = teamCalendarsClient.getSprintListResource(null, 99999L).head();

        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void testGetListWithFilterId() throws Exception {
        log("Beginning actual test");

        // Filter 10100 and the query at the next test are expected to select the same sprints,
        // which is why both results go through testResultList.
        TeamCalendarsSprintList results = teamCalendarsClient.getSprintList(null, 10100L).body;
        testResultList(results);
    }

    @Test
    public void testGetListWithQuery() throws Exception {
        log("Beginning actual test");

        TeamCalendarsSprintList results = teamCalendarsClient.getSprintList("project = Project", null).body;
        testResultList(results);
    }

    private void testResultList(TeamCalendarsSprintList results) throws ParseException {
        Assert.assertThat("Should have found some sprints", results.sprints, CoreMatchers.notNullValue());
        // The long literal makes this assertEquals(String, long, long); the int size is widened to
        // long before comparing.
        Assert.assertEquals("Should have found 3 sprints", 3l, results.sprints.size());

        assertName(results.sprints.get(0), "Sprint 1");
        Assert.assertEquals(results.sprints.get(0).id, 1);
        Assert.assertTrue(results.sprints.get(0).closed);
        // The month abbreviation is parsed in the JVM default locale, and "z" accepts a GMT
        // offset: "03:07 PM GMT+11:00" is 15:07 at +11:00, i.e. 04:07 UTC.
        SimpleDateFormat dateParser = new SimpleDateFormat("dd/MMM/yy h:mm aa z");
        Date expectedStartDate = dateParser.parse("01/Mar/12 03:07 PM GMT+11:00");
        Date expectedEndDate = dateParser.parse("15/Mar/12 3:02 PM GMT+11:00");
        // Only the epoch millis pass to DateTime, so the instant is kept and assertDate chooses
        // the zone for printing.
        assertDate(results.sprints.get(0).start, new DateTime(expectedStartDate.getTime()));
        assertDate(results.sprints.get(0).end, new DateTime(expectedEndDate.getTime()));
        // Only the first project of the first sprint is checked.
        Assert.assertEquals("PRO", results.sprints.get(0).projects.get(0).key);
        Assert.assertEquals("Project", results.sprints.get(0).projects.get(0).name);
        assertName(results.sprints.get(1), "Sprint 2");
        assertName(results.sprints.get(2), "Sprint 3");
        // Sprint 3 must still be open; the closed flag of sprint 2 is not checked.
        Assert.assertFalse(results.sprints.get(2).closed);
    }

    private void assertName(TeamCalendarsSprintList.TeamCalendarsSprint sprint, String name) {
        Assert.assertEquals("No sprint with name " + name + " found",
                name, sprint.name);
    }


    private void assertDate(String start, DateTime expectedStartDate) {
        // the rendered date is compared with the expected instant printed in the system time zone
        final DateTimeZone systemTimeZone = DateTimeZone.getDefault();
        // In Joda patterns "mm" is minutes and "SS" is fraction of second, so 15:07:00.000 local
        // ends in "150700"; the test passes only if the server string equals this local-zone
        // rendering.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("ddMMyyyyHHmmSS").withZone(systemTimeZone);
        Assert.assertEquals(dtf.print(expectedStartDate), start);
    }
}
