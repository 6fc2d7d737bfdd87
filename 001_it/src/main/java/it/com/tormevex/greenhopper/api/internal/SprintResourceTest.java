/*
 * Exercises the sprint REST endpoints against a board restored from an archive: creating and
 * deleting sprints, sprint picker suggestions, and swapping sprint order. Every test works through
 * the shared client fields that prepare builds. Most picker tests and the swap test first create a
 * fresh admin and log both the sprint and planning clients in as that user, so results reflect
 * only that user's activity. They then fetch the board's planning data, create sprints, query, and
 * delete what they created. Order checks compare ids read back from planning data against an
 * expected list made of the ids already on the board followed by the new ones.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintQueryClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintPickerModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SwapSprintRequest;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.Collection;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.hamcrest.core.IsNot;
import org.junit.Before;
import org.junit.Test;

@Restore("active-sprint-data.zip")
public class SprintResourceTest extends AbstractGreenHopperRestTest {

    /**
     * newSprintHistoryUser discards the value loginAs returns, so later calls through these fields
     * rely on loginAs switching the user on the instance itself.
     */
    private SprintClient sprintClient;
    private SprintQueryClient sprintQueryClient;
    private UserController userController;
    private PlanningModeClient planningModeClient;

    @Override
    @Before
    public void prepare() {
        // This method overrides the base setup, so JUnit runs the parent's version only through
        // this explicit call.
        super.prepare();
        sprintClient = new SprintClient(getEnvironmentData());
        sprintQueryClient = new SprintQueryClient(getEnvironmentData());
        userController = new UserController(getEnvironmentData());
        planningModeClient = new PlanningModeClient(getEnvironmentData());
    }

    @Test
    public void testCreateSprint() {
        // assertOk checks the status and hands back the parsed sprint body.
        SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id));

        MatcherAssert.assertThat(sprint, IsNot.not(Matchers.nullValue()));
        MatcherAssert.assertThat(sprint.id, IsNot.not(Matchers.nullValue()));

        // The board already holds sprints from the restored data, and four is that number plus the
        // one created here.
        assertSprintCount(4);
    }

    @Test
    public void testDeleteSprint() {
        SprintModel sprint = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(ActiveSprintDataSet.RapidViews.SCRUM.id));

        MatcherAssert.assertThat(sprint, CoreMatchers.notNullValue());
        MatcherAssert.assertThat(sprint.id, CoreMatchers.notNullValue());

        //Cannot delete an sprint as a non admin
        ResponseStatusCodeMatcher.assertUnauthorized(sprintClient.loginAs("notadmin").deleteSprint(sprint.id, ActiveSprintDataSet.RapidViews.SCRUM.id));

        //Cannot delete a missing sprint
        ResponseStatusCodeMatcher.assertNotFound(sprintClient.loginAs("admin").deleteSprint(99999L, ActiveSprintDataSet.RapidViews.SCRUM.id));

        //Can delete a new sprint
        ResponseStatusCodeMatcher.assertNoContent(sprintClient.loginAs("admin").deleteSprint(sprint.id, ActiveSprintDataSet.RapidViews.SCRUM.id));
    }

    /**
     * Reads the sprint list for the scrum board only and compares its size. The two boolean flags
     * are passed to the query client as they stand.
     */
    private void assertSprintCount(int expectedSprintCount) {
        Response<SprintsModel> sprintsResponse = sprintQueryClient.getSprintsForRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id, true, true);

        MatcherAssert.assertThat(sprintsResponse.body.sprints.size(), Matchers.is(expectedSprintCount));
    }

    @Test
    public void testSprintPickerResultsWithoutHistory()
    {
        // A brand-new user has fetched no planning data under this login, and the picker is
        // expected to suggest nothing.
        newSprintHistoryUser("noHistoryItemAdmin");

        SprintPickerModel sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults(""));

        MatcherAssert.assertThat("There are no suggestions", sprintPickerModel.suggestions.size(), Matchers.is(0));
    }

    @Test
    public void testSprintPickerResultsWithSomeHistoryItems()
    {
        newSprintHistoryUser("someHistoryItemAdmin");

        // Fetching the board's planning data as this user is what the assertion below depends on;
        // the previous test expects zero suggestions without it.
        populateSprintHistoryWithRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id);

        SprintPickerModel sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults(""));

        MatcherAssert.assertThat("There are suggestions", sprintPickerModel.suggestions.size(), Matchers.greaterThan(0));
    }

    @Test public void testSprintPickerResultsWithFiveHistoryItems()
    {
        newSprintHistoryUser("fiveHistoryItemAdmin");

        // The five sprints are created before the planning data fetch, so they are already on the
        // board when it is read.
        List<SprintModel> createdSprints = createNSprints(5, ActiveSprintDataSet.RapidViews.SCRUM.id);

        populateSprintHistoryWithRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id);

        SprintPickerModel sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults(""));

        // The empty query is expected to put every result under suggestions and leave allMatches
        // empty.
        MatcherAssert.assertThat("There are ONLY suggestions, and no other matches", sprintPickerModel.allMatches.size(), Matchers.is(0));
        MatcherAssert.assertThat("There are at least 5 suggestions", sprintPickerModel.suggestions.size(), Matchers.greaterThanOrEqualTo(5));

        // Cleanup runs only when the assertions pass, and deleteSprints ignores the delete
        // responses.
        deleteSprints(createdSprints);
    }

    @Test public void testSprintPickerResultsQueryCorrectness()
    {
        newSprintHistoryUser("correctnessHistoryItemAdmin");

        List<SprintModel> createdSprints = createNSprints(5, ActiveSprintDataSet.RapidViews.SCRUM.id);

        populateSprintHistoryWithRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id);

        // Exactly one suggestion is expected for the full name, so the query must narrow the
        // results rather than return every sprint.
        SprintPickerModel sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults("Sprint 3"));

        MatcherAssert.assertThat("There is only one sprint picker suggestion", sprintPickerModel.suggestions.size(), Matchers.is(1));

        // The shorter text must match at least the five sprints created above.
        sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults("Sprint"));
        MatcherAssert.assertThat("There are more than 5 sprint picker suggestions matching Sprint",
                sprintPickerModel.suggestions.size(), Matchers.greaterThanOrEqualTo(5));

        deleteSprints(createdSprints);
    }

    @Test public void testSprintPickerSuggestionsAfterCreation()
    {
        newSprintHistoryUser("creationHistoryItemAdmin");

        // No planning data is fetched here: creating a sprint alone is expected to make it this
        // user's only suggestion.
        List<SprintModel> createdSprints = createNSprints(1, ActiveSprintDataSet.RapidViews.SCRUM.id);

        SprintPickerModel sprintPickerModel = ResponseStatusCodeMatcher.assertOk(sprintClient.getSprintPickerResults(""));

        MatcherAssert.assertThat("There is only one sprint picker suggestion", sprintPickerModel.suggestions.size(), CoreMatchers.equalTo(1));

        // Ids are compared, so the single suggestion must be the sprint just created and not one
        // from the restored data.
        MatcherAssert.assertThat("The sprint suggestion is the one that was created", sprintPickerModel.suggestions.get(0).id, Matchers.equalTo(createdSprints.get(0).id));

        deleteSprints(createdSprints);
    }

    @Test
    public void testSwapSprint()
    {
        newSprintHistoryUser("moveSprintUser");

        // The ids on the board before any creation form the fixed prefix of every expected order
        // below.
        Collection<PlanningData.SprintPlanEntry> existingSprints =
                populateSprintHistoryWithRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id).sprints;

        // transform gives a view over the entries, mapped to ids by the function at the end of the
        // class.
        Collection<Long> existingSprintIds = Collections2.transform(existingSprints, SPRINT_PLAN_ENTRY_ID_FUNCTION);

        List<SprintModel> createdSprints = createNSprints(5, ActiveSprintDataSet.RapidViews.SCRUM.id);

        Long sprint1 = createdSprints.get(0).id;
        Long sprint2 = createdSprints.get(1).id;
        Long sprint3 = createdSprints.get(2).id;
        Long sprint4 = createdSprints.get(3).id;
        Long sprint5 = createdSprints.get(4).id;

        // New sprints are expected to follow the existing ones in creation order.
        assertSprintsInExpectedOrder(combineLists(existingSprintIds, sprint1, sprint2, sprint3, sprint4, sprint5));

        // Each swap exchanges the positions of two sprints and leaves the rest in place: 1,2,3,4,5
        // with 3 swapped for 1 becomes 3,2,1,4,5.
        ResponseStatusCodeMatcher.assertOk(sprintClient.swapSprint(sprint3, SwapSprintRequest.swapWith(sprint1)));

        assertSprintsInExpectedOrder(combineLists(existingSprintIds, sprint3, sprint2, sprint1, sprint4, sprint5));

        ResponseStatusCodeMatcher.assertOk(sprintClient.swapSprint(sprint5, SwapSprintRequest.swapWith(sprint4)));

        assertSprintsInExpectedOrder(combineLists(existingSprintIds, sprint3, sprint2, sprint1, sprint5, sprint4));

        // Swaps act on current positions, not creation order: in 3,2,1,5,4 sprint 1 sits third and
        // 5 sits fourth, so they trade to give 3,2,5,1,4.
        ResponseStatusCodeMatcher.assertOk(sprintClient.swapSprint(sprint1, SwapSprintRequest.swapWith(sprint5)));

        assertSprintsInExpectedOrder(combineLists(existingSprintIds, sprint3, sprint2, sprint5, sprint1, sprint4));

        // A non-adjacent swap: 2 in second place and 4 in fifth place trade, giving 3,4,5,1,2,
        // while 5 and 1 between them stay where they are.
        ResponseStatusCodeMatcher.assertOk(sprintClient.swapSprint(sprint2, SwapSprintRequest.swapWith(sprint4)));

        assertSprintsInExpectedOrder(combineLists(existingSprintIds, sprint3, sprint4, sprint5, sprint1, sprint2));

    }

    /**
     * Creates an admin with the given name and points both clients at it. Each test passes a
     * different name, so no two tests share a user.
     */
    private void newSprintHistoryUser(String username)
    {
        userController.createAdminUser(username);
        sprintClient.loginAs(username);
        planningModeClient.loginAs(username);
    }

    /**
     * Fetches the board's planning data as the planning client's current user, asserts OK and
     * returns the body. Callers use it both for its effect on picker results and to read the
     * board's sprint order.
     */
    private PlanningData populateSprintHistoryWithRapidView(long rapidViewId)
    {
        Response<PlanningData> data = planningModeClient.getData(rapidViewId);
        return ResponseStatusCodeMatcher.assertOk(data);
    }

    /**
     * Creates n sprints one after another and returns them in creation order. An n of zero or less
     * gives an empty list, and a non-OK create stops before any later sprint is made.
     */
    private List<SprintModel> createNSprints(int n, long rapidViewId)
    {
        List<SprintModel> results = Lists.newArrayList();
        while (n > 0) {
            results.add(ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(rapidViewId)));
            n -= 1;
        }
        return results;
    }

    /**
     * Deletes each sprint on its own board. The responses are not checked, so a failed delete does
     * not fail the test.
     */
    private void deleteSprints(List<SprintModel> sprints)
    {
        for (SprintModel sprintModel : sprints) {
            sprintClient.deleteSprint(sprintModel.id, sprintModel.rapidViewId);
        }
    }

    /**
     * Reads ids in planning data order and requires the same ids in the same order, with none
     * extra or missing. Both lists are printed first so a failing run shows them side by side.
     */
    private void assertSprintsInExpectedOrder(Collection<Long> expectedIds)
    {
        Collection<PlanningData.SprintPlanEntry> actual =
                populateSprintHistoryWithRapidView(ActiveSprintDataSet.RapidViews.SCRUM.id).sprints;

        Collection<Long> actualIds = Collections2.transform(actual, SPRINT_PLAN_ENTRY_ID_FUNCTION);

        System.out.println("Expected IDs: " + expectedIds);
        System.out.println("Actual   IDs: " + actualIds);

        MatcherAssert.assertThat(expectedIds, IsIterableContainingInOrder.contains(actualIds.toArray()));
    }

    /**
     * Builds a new list with the existing ids first, then the given ids in argument order:
     * existing [a, b] with 3, 1 gives [a, b, 3, 1].
     */
    private static Collection<Long> combineLists(Collection<Long> existingSprintIds, Long... sprintIds)
    {
        Collection<Long> expectedIds = Lists.newArrayList();
        expectedIds.addAll(existingSprintIds);
        expectedIds.addAll(Lists.newArrayList(sprintIds));
        return expectedIds;
    }
    
    /**
     * Turns a plan entry into its id so planning data can be compared as plain id lists.
     */
    private static final Function<PlanningData.SprintPlanEntry, Long> SPRINT_PLAN_ENTRY_ID_FUNCTION = new Function<PlanningData.SprintPlanEntry, Long>() {
        @Override
        public Long apply(PlanningData.SprintPlanEntry input)
        {
            return input.id;
        }
    };

}
