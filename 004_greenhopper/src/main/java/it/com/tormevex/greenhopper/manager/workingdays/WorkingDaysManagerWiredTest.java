/*
 * Integration test for WorkingDaysManager that reads and updates a board's working-days settings
 * through injected Greenhopper and Jira services. Each test gets a fresh Scrum board, built as the
 * admin user from a newly saved global filter, and teardown deletes the board and the filter. The
 * tests follow one pattern: read the config, derive a changed copy with WorkingDaysConfig.builder,
 * update, read back and assert, then write back the original values. The private helpers check the
 * set of non-working days by ISO 8601 date string.
 */
package it.com.tormevex.greenhopper.manager.workingdays;

import com.atlassian.greenhopper.manager.workingdays.WorkingDaysManager;
import com.atlassian.greenhopper.model.rapid.NonWorkingDay;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.rapid.WorkingDaysConfig;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.web.rapid.view.RapidViewPreset;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.query.Query;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AtlassianPluginsTestRunner.class)
public class WorkingDaysManagerWiredTest {

    private WorkingDaysManager workingDaysMgr;
    private RapidViewService rapidViewService;
    private UserManager userManager;
    private LoginService loginService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private SavedFilterService savedFilterService;
    /**
     * rapidView, user and filter are set in setup and read by every test and by teardown.
     */
    private RapidView rapidView;
    private ApplicationUser user;
    private SearchRequest filter;

    public WorkingDaysManagerWiredTest(WorkingDaysManager workingDaysManager, RapidViewService rapidViewService,
                                       UserManager userManager, LoginService loginService,
                                       JiraAuthenticationContext jiraAuthenticationContext,
                                       SavedFilterService savedFilterService){
        this.workingDaysMgr = workingDaysManager;
        this.rapidViewService = rapidViewService;
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.savedFilterService = savedFilterService;
    }

    /**
     * The user is resolved first because both service calls take it, and the board is then built
     * on the new filter's id.
     */
    @Before
    public void setup() {
        user = getLoggedInAdmin();
        JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
        Query query = queryBuilder.where().project("PROJECT").buildQuery();

        filter = savedFilterService.createSavedFilter(user, "BOARD", query, SharedEntity.SharePermissions.GLOBAL).getValue();

        ServiceOutcome<RapidView> rapidViewServiceOutcome = rapidViewService.create(user, "Rapid View 1", filter.getId(), RapidViewPreset.SCRUM);
        rapidView = rapidViewServiceOutcome.getValue();
    }

    @After
    public void teardown() {
        // Only the board from setup is deleted here, so a board a test creates itself, such as the
        // copy in testRapidViewCopy, has to be deleted by that test.
        rapidViewService.delete(user, rapidView);
        savedFilterService.deleteSavedFilter(user, filter.getId());
    }

    @Test
    public void testWorkingDays() {
        // This first read is kept as the snapshot that every later builder starts from, so each
        // update changes only the field under test.
        ServiceOutcome<WorkingDaysConfig> config = workingDaysMgr.get(rapidView);
        Assert.assertTrue(config.isValid());
        // The test expects a fresh Scrum board to count Monday as a working day.
        Assert.assertTrue(config.getValue().isMonday());

        // make a copy
        WorkingDaysConfig withoutMonday = WorkingDaysConfig.builder(config.getValue()).monday(false).build();

        // do an update of monday only
        workingDaysMgr.update(rapidView, withoutMonday);

        // do a get and verify monday was updated
        ServiceOutcome<WorkingDaysConfig> updatedConfig = workingDaysMgr.get(rapidView);
        Assert.assertTrue(updatedConfig.isValid());
        Assert.assertFalse(updatedConfig.getValue().isMonday());

        // restore monday
        WorkingDaysConfig withMonday = WorkingDaysConfig.builder(config.getValue()).monday(true).build();
        // Rebuilt from the first snapshot with Monday set back to true, so every other field keeps
        // its original value.
        workingDaysMgr.update(rapidView, withMonday);
    }

    @Test
    public void testTimezone() {
        ServiceOutcome<WorkingDaysConfig> config = workingDaysMgr.get(rapidView);
        Assert.assertTrue(config.isValid());
        // The test expects a new board's timezone id to be the literal defaultTimeZoneId.
        Assert.assertEquals(config.getValue().getTimezoneId(), "defaultTimeZoneId");

        // make a copy
        WorkingDaysConfig withTestTimezone = WorkingDaysConfig.builder(config.getValue()).timezoneId("TestId").build();

        // do an update of timezone only
        workingDaysMgr.update(rapidView, withTestTimezone);

        // do a get and verify correct timezone was persisted
        ServiceOutcome<WorkingDaysConfig> updatedConfig = workingDaysMgr.get(rapidView);
        Assert.assertTrue(updatedConfig.isValid());
        Assert.assertEquals(updatedConfig.getValue().getTimezoneId(), "TestId");

        // restore the default timezone
        WorkingDaysConfig withDefaultTimezone = WorkingDaysConfig.builder(config.getValue()).timezoneId("defaultTimeZoneId").build();
        // Writes the expected default id back, building from the first snapshot so only the
        // timezone changes.
        workingDaysMgr.update(rapidView, withDefaultTimezone);
    }

    @Test
    public void testNonWorkingDays() {
        ServiceOutcome<WorkingDaysConfig> config = workingDaysMgr.get(rapidView);
        // A new board is expected to start with no non-working days.
        assertNonWorkingDaysSize(0, config.getValue());

        // make a copy
        Set<NonWorkingDay> nonWorkingDaySet = new HashSet<NonWorkingDay>();
        // Built with date 2012-10-10 and id 44; the later checks look only at the date, not the
        // id.
        nonWorkingDaySet.add(new NonWorkingDay.NonWorkingDayBuilder().iso8601Date("2012-10-10").id(44L).build());
        WorkingDaysConfig withOneNWD = WorkingDaysConfig.builder(config.getValue()).nonWorkingDays(nonWorkingDaySet).build();

        // do an update of adding 1 non working day only
        workingDaysMgr.update(rapidView, withOneNWD);

        // do a get and verify a non working day was updated
        ServiceOutcome<WorkingDaysConfig> update = workingDaysMgr.get(rapidView);
        assertNonWorkingDaysSize(1, update.getValue());
        assertContainsNonWorkingDay(update.getValue(), "2012-10-10");

        // do it again - update with both non working days
        nonWorkingDaySet = new HashSet<NonWorkingDay>(update.getValue().getNonWorkingDays());
        // The set was copied from the config read back after the first update, so it holds the
        // stored 2012-10-10 day plus this new 2012-10-11 day with id 45.
        nonWorkingDaySet.add(new NonWorkingDay.NonWorkingDayBuilder().iso8601Date("2012-10-11").id(45L).build());
        // Builds from the original snapshot and replaces only the non-working days with the
        // two-day set.
        WorkingDaysConfig withTwoNWD = WorkingDaysConfig.builder(config.getValue()).nonWorkingDays(nonWorkingDaySet).build();

        // do an update adding a second non working day
        workingDaysMgr.update(rapidView, withTwoNWD);

        // do a get and verify 2 non working days were updated correctly
        update = workingDaysMgr.get(rapidView);
        assertNonWorkingDaysSize(2, update.getValue());
        assertContainsNonWorkingDay(update.getValue(), "2012-10-10");
        assertContainsNonWorkingDay(update.getValue(), "2012-10-11");

        // now let's remove 1 non working day
        nonWorkingDaySet = new HashSet<NonWorkingDay>(withTwoNWD.getNonWorkingDays());
        // Starts from the two-day set sent in the last update and removes whichever element the
        // HashSet iterator yields first. The assertions below expect that element to be
        // 2012-10-10, leaving 2012-10-11.
        nonWorkingDaySet.remove(nonWorkingDaySet.iterator().next());
        WorkingDaysConfig withOneAgain = WorkingDaysConfig.builder(config.getValue()).nonWorkingDays(nonWorkingDaySet).build();

        workingDaysMgr.update(rapidView, withOneAgain);

        update = workingDaysMgr.get(rapidView);
        assertNonWorkingDaysSize(1, update.getValue());
        assertDoesNotContainNonWorkingDay(update.getValue(), "2012-10-10");
        assertContainsNonWorkingDay(update.getValue(), "2012-10-11");

        // now let's remove the last 1 non working day
        WorkingDaysConfig none = WorkingDaysConfig.builder(config.getValue()).nonWorkingDays(new HashSet<NonWorkingDay>()).build();
        // Sends an empty set so that the board ends the test with no non-working days.
        workingDaysMgr.update(rapidView, none);
    }

    @Test
    public void testRapidViewCopy(){
        // get the working days config
        ServiceOutcome<WorkingDaysConfig> config = workingDaysMgr.get(rapidView);
        Assert.assertTrue(config.isValid());
        Assert.assertTrue(config.getValue().isMonday());

        // make a copy
        Set<NonWorkingDay> nonWorkingDaySet = new HashSet<NonWorkingDay>();
        // fromISO8061String builds a day from the date string alone, with no explicit id.
        nonWorkingDaySet.add(NonWorkingDay.fromISO8061String("2012-10-01"));
        // One update changes three kinds of field at once: Wednesday off, timezone London and one
        // non-working day, so the copy check below covers each of them.
        WorkingDaysConfig withOneNWD = WorkingDaysConfig.builder(config.getValue()).wednesday(false).timezoneId("London").nonWorkingDays(nonWorkingDaySet).build();

        // do an update of adding 1 non working day and timezone and setting wednesday to false
        workingDaysMgr.update(rapidView, withOneNWD);
        ServiceOutcome<WorkingDaysConfig> update = workingDaysMgr.get(rapidView);
        Assert.assertTrue(update.isValid());

        // copy the rapidview
        ServiceOutcome<RapidView> rapidViewCopy = rapidViewService.copy(user, rapidView);
        Assert.assertTrue(rapidViewCopy.isValid());

        // get the copied working days config
        ServiceOutcome<WorkingDaysConfig> copyOutcome = workingDaysMgr.get(rapidViewCopy.getValue());
        Assert.assertTrue(copyOutcome.isValid());

        // assert the working days config was copied correctly
        WorkingDaysConfig copy = copyOutcome.getValue();
        Assert.assertTrue(copy.isMonday());
        Assert.assertFalse(copy.isWednesday());
        Assert.assertEquals("London", copy.getTimezoneId());
        assertNonWorkingDaysSize(1, copy);
        assertContainsNonWorkingDay(copy, "2012-10-01");

        // clean up copy
        rapidViewService.delete(user, rapidViewCopy.getValue());
    }

    private void assertNonWorkingDaysSize(int size, WorkingDaysConfig config){
        // The failure message names the expected count, which is compared with the size of the
        // config's non-working-day set.
        Assert.assertEquals("expected " + size + " non working days", size, config.getNonWorkingDays().size());
    }

    private void assertContainsNonWorkingDay(WorkingDaysConfig config, String dateString){
        // Returns at the first day whose ISO date string equals the argument exactly; reaching the
        // end fails the test with that date in the message.
        for (NonWorkingDay day : config.getNonWorkingDays()){
            if (day.getIso8601Date().equals(dateString)){
                return;
            }
        }
        Assert.assertTrue("Non working day not found: " + dateString, false);
    }

    private void assertDoesNotContainNonWorkingDay(WorkingDaysConfig config, String dateString){
        // Fails at the first day whose ISO date string matches; an empty set passes.
        for (NonWorkingDay day : config.getNonWorkingDays()){
            if (day.getIso8601Date().equals(dateString)){
                Assert.assertTrue("Non working found where not expected: " + dateString, false);
            }
        }
    }

    /**
     * Looks up the admin user, authenticates it, sets it as the context's logged-in user,
     * authenticates it again and returns it for setup and teardown.
     */
    private ApplicationUser getLoggedInAdmin() {
        ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }
}
