/*
 * Runs SprintManager against the live plugin container, creating, updating, swapping and deleting
 * real sprints and checking audit logs and sprint properties. The runner builds the class with the
 * host's services, and setup logs in the admin user before each test and clears the manager's
 * cache. Helpers create active or future sprints and assert that a new sprint's sequence equals
 * its id, which the ordering tests rely on. Swap tests put their sprints on a random board id and
 * read back every sprint of that board sorted by sequence, so the expected name lists match only
 * when that board holds no other sprints.
 */
package it.com.tormevex.greenhopper.service.sprint;

import com.atlassian.greenhopper.model.rapid.AuditEntry;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.greenhopper.service.sprint.SprintManager;
import com.atlassian.greenhopper.service.sprint.SprintPropertyService;
import com.atlassian.greenhopper.service.sprint.SprintStateAuditEntry;
import com.atlassian.greenhopper.service.sprint.SprintStateAuditLog;
import com.atlassian.greenhopper.service.sprint.SprintUtils;
import com.atlassian.greenhopper.web.rapid.GHJSONMarshaller;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static junit.framework.TestCase.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The constructor has no no-argument form, so this runner must supply the five services when it
 * builds the test inside the running application.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class SprintManagerWiredTest
{
    private static final Logger log = LoggerFactory.getLogger(SprintManagerWiredTest.class);

    /**
     * Used only by assertLastAuditEvent to turn an audit entry's JSON data back into a
     * SprintStateAuditEntry.
     */
    private final GHJSONMarshaller ghjsonMarshaller = new GHJSONMarshaller();

    private final SprintManager sprintManager;
    private final UserManager userManager;
    private final LoginService loginService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final JsonEntityPropertyManager jsonEntityPropertyManager;

    /**
     * Set again before each test; used as the author of logged state changes and as the user every
     * audit assertion expects.
     */
    private ApplicationUser user;

    public SprintManagerWiredTest(SprintManager sprintManager, UserManager userManager, LoginService loginService,
                                  JiraAuthenticationContext jiraAuthenticationContext,
                                  JsonEntityPropertyManager jsonEntityPropertyManager)
    {
        this.sprintManager = sprintManager;
        this.userManager = userManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jsonEntityPropertyManager = jsonEntityPropertyManager;
    }

    /**
     * The admin login happens before any sprint call, so state changes logged during the test are
     * recorded against this user.
     */
    @Before
    public void setup() throws Exception {
        user = getLoggedInAdmin();
        sprintManager.flushCache();
    }

    /**
     * createActiveSprint logs one state change, giving the single OPEN entry; closeSprint logs a
     * second, so the count becomes 2 and the last operation is CLOSE.
     */
    @Test
    public void testOpenThenClose()
    {
        Sprint sprint = createActiveSprint(10000L,"Test Sprint 1");

        assertLastAuditEvent(sprint, 1, SprintStateAuditEntry.Operation.OPEN, user);

        closeSprint(sprint, user);

        assertLastAuditEvent(sprint, 2, SprintStateAuditEntry.Operation.CLOSE, user);

        sprintManager.deleteSprint(sprint);
    }

    /**
     * Relies on consecutive ids: with sprint A at id N, id N+1 must not exist yet, and the very
     * next create must receive N+1. Any sprint created elsewhere in between makes the id check
     * fail.
     */
    @Test
    public void testGetThenCreate()
    {
        Sprint sprintA = createActiveSprint(10000L, "Test Sprint A");

        long sprintBid = sprintA.getId() + 1;
        ServiceOutcome<Sprint> getSprintBOutcome = sprintManager.getSprint(sprintBid);

        assertFalse(getSprintBOutcome.isValid());

        Sprint sprintB = createActiveSprint(10000L, "Test Sprint B");
        assertTrue(sprintB.getId() == sprintBid);
        getSprintBOutcome = sprintManager.getSprint(sprintBid);
        assertTrue(getSprintBOutcome.isValid());

        sprintManager.deleteSprint(sprintA);
        sprintManager.deleteSprint(sprintB);
    }

    /**
     * Names are created in order, and each sprint's sequence equals its id, so every later sprint
     * must have a strictly greater sequence than the one before it.
     */
    @Test
    public void testCreateSprint()
    {
        List<Sprint> futureSprints = createFutureSprints(10000L,
            "Test Sprint 1",
            "Test Sprint 2",
            "Test Sprint 3",
            "Test Sprint 4",
            "Test Sprint 5");

        Sprint sprint1 = futureSprints.remove(0);
        Long maxSequence = sprint1.getSequence();
        for (Sprint sprint : futureSprints)
        {
            Assert.assertTrue("Expected sprint " + sprint.getName() + "to have greater sequence", sprint.getSequence() > maxSequence);
            maxSequence = sprint.getSequence();
        }

        deleteSprints(futureSprints);
    }

    /**
     * Builds a sprint from a map of upper-case field names instead of a Sprint object. STARTED
     * true with CLOSED false is expected to yield the ACTIVE state, neither closed nor future.
     */
    @Test
    public void testCreateSprintFromAttributes()
    {
        Map<String,Object> fields = new HashMap<>();
        fields.put("RAPID_VIEW_ID", 10L);
        fields.put("STARTED", true);
        fields.put("CLOSED", false);
        fields.put("NAME", "Sprint 1");
        // Dates are epoch milliseconds; the assertions below expect them back as DateTime values,
        // for example 23423432L becomes new DateTime(23423432L).
        fields.put("START_DATE", 23423432L);
        fields.put("END_DATE", 32423432L);
        fields.put("COMPLETE_DATE", null);

        ServiceOutcome<Sprint> outcome = sprintManager.createSprint(fields);

        assertTrue(outcome.isValid());

        Sprint sprint = outcome.getValue();

        assertTrue(sprint.getRapidViewId() == 10L);
        assertTrue(sprint.isActive());
        assertFalse(sprint.isClosed());
        assertFalse(sprint.isFuture());
        assertEquals(sprint.getCompleteDate(), null);
        assertEquals(sprint.getEndDate(), new DateTime(32423432L));
        assertEquals(sprint.getName(), "Sprint 1");
        assertEquals(sprint.getStartDate(), new DateTime(23423432L));
        assertEquals(sprint.getState() , Sprint.State.ACTIVE);

        sprintManager.deleteSprint(outcome.getValue());
    }

    /**
     * Math.floor(Math.random() * 100001) gives a board id from 0 to 100000, keeping these sprints
     * apart from the fixed board 10000 used elsewhere.
     */
    @Test
    public void testSwapSprints()
    {
        // Create a random id for the board
        Long rapidBoardID = (long)Math.floor(Math.random() * 100001);

        // Set up a list of sprints, asserting basic properties
        List<Sprint> futureSprints = createFutureSprints(rapidBoardID,
            "Test Sprint 1",
            "Test Sprint 2",
            "Test Sprint 3",
            "Test Sprint 4",
            "Test Sprint 5");

        Sprint sprint1 = futureSprints.get(0);
        Sprint sprint5 = futureSprints.get(4);

        // Swapping the first and last exchanges their sequences, so reading back by sequence gives
        // 5, 2, 3, 4, 1 while the middle three keep their places.
        ServiceOutcome<Void> outcome = sprintManager.swapSprints(sprint5, sprint1);
        TestCase.assertTrue(outcome.isValid());

        getAllSprintsAndAssertSequenceOrder(rapidBoardID,
                "Test Sprint 5",
                "Test Sprint 2",
                "Test Sprint 3",
                "Test Sprint 4",
                "Test Sprint 1"
        );

        deleteSprints(futureSprints);
    }

    /**
     * Deleting sprints 2 and 4 leaves gaps in the sequence numbers; the swap must still exchange
     * only the two named sprints.
     */
    @Test
    public void testSwapSprintsWithGaps()
    {
        // Create a random id for the board
        Long rapidBoardID = (long)Math.floor(Math.random() * 100001);

        List<Sprint> futureSprints = createFutureSprints(rapidBoardID,
            "Test Sprint 1",
            "Test Sprint 2",
            "Test Sprint 3",
            "Test Sprint 4",
            "Test Sprint 5");

        Sprint sprint1 = futureSprints.get(0);
        Sprint sprint2 = futureSprints.get(1);
        Sprint sprint3 = futureSprints.get(2);
        Sprint sprint4 = futureSprints.get(3);

        ServiceOutcome<Void> outcome = sprintManager.deleteSprint(sprint2);
        TestCase.assertTrue(outcome.isValid());

        outcome = sprintManager.deleteSprint(sprint4);
        TestCase.assertTrue(outcome.isValid());

        // Sprint 3 takes sprint 1's slot and the other way round, while sprint 5 keeps its larger
        // sequence, so the order read back is 3, 1, 5.
        outcome = sprintManager.swapSprints(sprint3, sprint1);
        TestCase.assertTrue(outcome.isValid());

        getAllSprintsAndAssertSequenceOrder(rapidBoardID,
                "Test Sprint 3", "Test Sprint 1", "Test Sprint 5");

        sprintManager.deleteSprint(sprint4);
        sprintManager.deleteSprint(sprint1);
    }

    /**
     * Active and future sprints alternate on one board, so this checks that swapping two future
     * sprints does not move the active ones between them.
     */
    @Test
    public void testSwapSprintsWithMixedStates()
    {

        // Create a random id for the board
        Long rapidBoardID = (long)Math.floor(Math.random() * 100001);

        Sprint sprint1 = createActiveSprint(rapidBoardID, "Test Sprint 1");
        Sprint sprint2 = createFutureSprint(rapidBoardID, "Test Sprint 2");
        Sprint sprint3 = createActiveSprint(rapidBoardID, "Test Sprint 3");
        Sprint sprint4 = createFutureSprint(rapidBoardID, "Test Sprint 4");
        Sprint sprint5 = createActiveSprint(rapidBoardID, "Test Sprint 5");

        // Sprints 4 and 2 trade sequence slots, giving 1, 4, 3, 2, 5; the active sprints 1, 3 and
        // 5 keep their positions.
        ServiceOutcome<Void> outcome = sprintManager.swapSprints(sprint4, sprint2);
        TestCase.assertTrue(outcome.isValid());

        getAllSprintsAndAssertSequenceOrder(rapidBoardID,
                "Test Sprint 1",
                "Test Sprint 4",
                "Test Sprint 3",
                "Test Sprint 2",
                "Test Sprint 5" );

        sprintManager.deleteSprint(sprint1);
        sprintManager.deleteSprint(sprint2);
        sprintManager.deleteSprint(sprint3);
        sprintManager.deleteSprint(sprint4);
        sprintManager.deleteSprint(sprint5);
    }

    /**
     * Swapping a sprint with itself must succeed and leave the order untouched, checked for both
     * the first and the last sprint.
     */
    @Test
    public void testSwapSprintsNoop()
    {

        // Create a random id for the board
        Long rapidBoardID = (long)Math.floor(Math.random() * 100001);

        List<Sprint> futureSprints = createFutureSprints(rapidBoardID,
                "Test Sprint 1",
                "Test Sprint 2");

        Sprint sprint1 = futureSprints.get(0);
        Sprint sprint2 = futureSprints.get(1);

        ServiceOutcome<Void> outcome = sprintManager.swapSprints(sprint1, sprint1);

        TestCase.assertTrue(outcome.isValid());

        getAllSprintsAndAssertSequenceOrder(rapidBoardID, "Test Sprint 1","Test Sprint 2");

        outcome = sprintManager.swapSprints(sprint2, sprint2);

        TestCase.assertTrue(outcome.isValid());

        getAllSprintsAndAssertSequenceOrder(rapidBoardID, "Test Sprint 1","Test Sprint 2");

        sprintManager.deleteSprint(sprint1);
        sprintManager.deleteSprint(sprint2);
    }

    /**
     * Stores one JSON property keyed by the sprint's id under the sprint entity type, then expects
     * deleteSprint to remove every property stored for that id.
     */
    @Test
    public void testDeletingSprintDeletesItsProperties()
    {
        final Sprint sprint = createFutureSprint(10000L, "future sprint with properties");

        final String JSON_OBJECT_WITH_PROPERTIES =
            new JSONObject(ImmutableMap.of(
                    "status", "done",
                    "resolution","won't fix"
            )).toString();

        // The callback argument throws if it is ever called, so the test fails with an exception
        // if put invokes it.
        jsonEntityPropertyManager.put(
                user,
                SprintPropertyService.SPRINT_ENTITY_PROPERTY_TYPE.getDbEntityName(),
                sprint.getId(),
                "propertyKey",
                JSON_OBJECT_WITH_PROPERTIES,
                (user, entityProperty) -> { throw new UnsupportedOperationException("Not implemented"); },
                false);

        sprintManager.deleteSprint(sprint);

        // The sprint object still holds its id after deletion, so the lookup targets the same
        // entity key the property was written under.
        Map<String, EntityProperty> propertiesAfterSprintRemoval = jsonEntityPropertyManager.get(SprintPropertyService.SPRINT_ENTITY_PROPERTY_TYPE.getDbEntityName(), sprint.getId());

        assertEquals("No properties found for the entity",0L, propertiesAfterSprintRemoval.size());

    }

    /**
     * Sprint.builder(futureSprint) starts from the existing sprint's fields, so only the name
     * differs in the update; the test checks only that the outcome is valid.
     */
    @Test
    public void testUpdateNameSprint()
    {
        final Sprint futureSprint = createFutureSprint(10000L, "Test Sprint 1");
        final Sprint newSprint = Sprint.builder(futureSprint).name("Changed name").build();
        final ServiceOutcome<Sprint> outcome = sprintManager.updateSprint(newSprint);
        assertTrue(outcome.isValid());
        sprintManager.deleteSprint(futureSprint);
    }

    /**
     * Moving a future sprint to ACTIVE also supplies a start date and an end date two weeks later.
     * newSprint keeps the original id, so deleting it removes the created sprint.
     */
    @Test
    public void testUpdateStateSprint()
    {
        final Sprint futureSprint = createFutureSprint(10000L, "Test Sprint 1");
        final Sprint newSprint = Sprint.builder(futureSprint)
                .state(Sprint.State.ACTIVE)
                .startDate(DateTime.now())
                .endDate(DateTime.now().plusWeeks(2)).build();
        final ServiceOutcome<Sprint> outcome = sprintManager.updateSprint(newSprint);
        assertTrue(outcome.isValid());
        sprintManager.deleteSprint(newSprint);
    }

    /**
     * Makes no assertion; it passes unless creating or deleting the sprint throws.
     */
    @Test
    public void testSprintDeletedEvent()
    {
        final Sprint futureSprint = createFutureSprint(10000L, "Test Sprint 1");
        sprintManager.deleteSprint(futureSprint);
    }

    /**
     * Reads the sprint's state audit log, checks the entry count, then decodes the data of the
     * collection's last entry to compare its operation. The user key is checked both on that entry
     * and as the log's last changing user.
     */
    private void assertLastAuditEvent(Sprint sprint, int numAuditEntries,
                                      SprintStateAuditEntry.Operation operation, ApplicationUser applicationUser)
    {
        final ServiceOutcome<SprintStateAuditLog> sprintStateAuditLogDataServiceOutcome = sprintManager.getSprintStateAuditLog(sprint);
        assertTrue("Service outcome was valid", sprintStateAuditLogDataServiceOutcome.isValid());
        final SprintStateAuditLog sprintStateAuditLog = sprintStateAuditLogDataServiceOutcome.getValue();
        assertTrue("The number of audit entries is correct", sprintStateAuditLog.getStateAuditEntries().size() == numAuditEntries);
        final AuditEntry lastAuditEntry = sprintStateAuditLog.getStateAuditEntries().last();
        final SprintStateAuditEntry sprintStateAuditEntryData = ghjsonMarshaller.unmarshalJSON(lastAuditEntry.getData(),
                SprintStateAuditEntry.class);
        assertEquals("The latest audit entry user is correct", lastAuditEntry.getUser(), applicationUser.getKey());
        assertEquals("The latest audit entry operation is correct", sprintStateAuditEntryData.getOperation(), operation);
        assertEquals("The last changing user is correct", sprintStateAuditLog.getLastChangingUserKey(), applicationUser.getKey());
    }

    /**
     * The start is one week ago and the end one week ahead, so the sprint is created already
     * running.
     */
    private Sprint createActiveSprint(Long rapidViewId, String name)
    {
        final DateTime startDate = DateTime.now().minusDays(7);
        final DateTime endDate = DateTime.now().plusDays(7);

        Sprint sprint = Sprint.builder().rapidViewId(rapidViewId)
                           .state(Sprint.State.ACTIVE)
                           .name(name)
                           .startDate(startDate)
                           .endDate(endDate)
                           .build();

        ServiceOutcome<Sprint> outcome = sprintManager.createSprint(sprint);

        TestCase.assertTrue(outcome.isValid());

        Sprint output = outcome.getValue();

        TestCase.assertTrue(output.getId() != null);
        assertEquals(output.getRapidViewId(), rapidViewId);
        // A newly created sprint is expected to take its id as its sequence; the sequence ordering
        // tests depend on this.
        assertEquals(output.getSequence(), output.getId());
        assertEquals(output.getName(), name);
        assertEquals(output.getState(), Sprint.State.ACTIVE);
        assertEquals(output.getStartDate(), startDate);
        assertEquals(output.getEndDate(), endDate);

        // Logging the state change here creates the OPEN audit entry that testOpenThenClose counts
        // as entry 1.
        final ServiceOutcome<Void> logStateChangeResult = sprintManager.logStateChange(output, user);
        assertTrue(logStateChangeResult.isValid());

        return output;
    }

    /**
     * Sprints are created one at a time in argument order, so the returned list runs in ascending
     * id and sequence order.
     */
    private List<Sprint> createFutureSprints(Long rapidViewId, String... names)
    {
        List<Sprint> results = Lists.newArrayList();

        for (String name: names)
        {
            results.add((createFutureSprint(rapidViewId, name)));
        }

        return results;
    }

    private void deleteSprints(List<Sprint> futureSprints)
    {
        for (Sprint sprint : futureSprints)
        {
            sprintManager.deleteSprint(sprint);
        }
    }

    /**
     * Unlike createActiveSprint, no dates are set and no state change is logged, so a future
     * sprint starts with no audit entries.
     */
    private Sprint createFutureSprint(Long rapidViewId, String name)
    {
        Sprint input = Sprint.builder()
                           .rapidViewId(rapidViewId)
                           .state(Sprint.State.FUTURE)
                           .name(name)
                           .build();

        ServiceOutcome<Sprint> outcome = sprintManager.createSprint(input);

        TestCase.assertTrue(outcome.isValid());

        Sprint output = outcome.getValue();

        TestCase.assertTrue(output.getId() != null);
        assertEquals(output.getRapidViewId(), rapidViewId);
        assertEquals(output.getSequence(), output.getId());
        assertEquals(output.getName(), name);
        assertEquals(output.getState(), Sprint.State.FUTURE);

        return output;
    }

    /**
     * The results of updateSprint and logStateChange are not checked here; a failed close shows up
     * later in assertLastAuditEvent. completeDate is set to the current time.
     */
    private Sprint closeSprint(Sprint sprint, ApplicationUser user)
    {
        final Sprint updatedSprint = Sprint.builder()
                .id(sprint.getId())
                .rapidViewId(sprint.getRapidViewId())
                .state(Sprint.State.CLOSED)
                .name(sprint.getName())
                .startDate(sprint.getStartDate())
                .endDate(sprint.getEndDate())
                .completeDate(DateTime.now())
                .build();

        sprintManager.updateSprint(updatedSprint);
        sprintManager.logStateChange(updatedSprint, user);

        return updatedSprint;
    }

    /**
     * Fetches sprints in every state so active, closed and future sprints are all counted. The
     * size must match the number of names exactly, so any extra sprint on the board fails the
     * check.
     */
    private void getAllSprintsAndAssertSequenceOrder(Long rapidBoardID,
                                                     String... sprintNamesInOrder)
    {
        Collection<Sprint> allSprints = sprintManager.getSprintsForView(rapidBoardID, EnumSet.allOf(Sprint.State.class));

        // Expected names, count and actual names are logged for diagnosis when an order assertion
        // fails.
        log.error("Expected " + Arrays.toString(sprintNamesInOrder));
        log.error("size " + allSprints.size());

        assertTrue(allSprints.size() == sprintNamesInOrder.length);

        // Now convert the Sprints to a List and sort them by sequence
        ArrayList<Sprint> sprints = Lists.newArrayList(allSprints);

        // The returned collection's order is not relied on; sorting by sequence lets names be
        // compared by position, for example index 0 must be "Test Sprint 5" after the first swap.
        Collections.sort(sprints, SprintUtils.SPRINT_SEQUENCE_COMPARATOR);

        for (int i = 0; i < sprints.size(); i++)
        {
            String name = sprints.get(i).getName();
            log.error("name: " + name);
            assertEquals(sprintNamesInOrder[i], name);
        }

    }

    /**
     * Looks up the admin user, authenticates it, sets it as the context's logged-in user, and then
     * authenticates the user read back from that context.
     */
    private ApplicationUser getLoggedInAdmin()
    {
        final ApplicationUser user = userManager.getUserByName("admin");
        // first authenticate with the login service
        loginService.authenticate(user, "admin");
        // next log the user in with JiraAuthContext
        jiraAuthenticationContext.setLoggedInUser(user);
        // then authenticate again with the user from JiraAuthContext
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }

}
