/*
 * Integration tests for the sprint REST resource's two update paths: full replacement through
 * updateSprint and partial change through updateSprintPartially. Each test runs against data
 * restored by @Restore. setUp creates a default board and builds a sprint template; each test then
 * creates its own sprint, sends one or more updates, and checks either the returned fields or a
 * 400 status. The helper assertBadRequestForPartialAndFullUpdate takes one builder mutation and
 * sends it both ways, so a single rule is checked on both endpoints. Tests share only the fixed
 * field values and the originalSprint template, which is rebuilt before every test.
 */
package it.com.tormevex.greenhopper.api.rest.sprint;

import com.atlassian.fugue.Effect;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintCreateJson;
import com.atlassian.functest.greenhopper.rest.api.bean.SprintJson;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matchers;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertCreated;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

@Restore("empty-jira.zip")
public class SprintResourceUpdateTest extends AbstractPublicRestApiTest {
    /**
     * Captured once when the class loads, so every date below comes from the same instant: the
     * original sprint runs from NOW+1y to NOW+2y, and the new window runs from NOW+2y to NOW+3y.
     */
    private static final DateTime NOW = DateTime.now();

    /**
     * Must match the goal literal used in setUp, because the null-goal and missing-goal tests
     * expect exactly this text back unchanged.
     */
    private final String goal = "Now, these points of data make a beautiful line. And we're out of beta. We're releasing on time!";
    /**
     * Also used as the original sprint's end date, so moving to the new window never puts the
     * start before the old end.
     */
    private final String newStartDate = NOW.plusYears(2).toString();
    private final String newEndDate = NOW.plusYears(3).toString();
    private final String newName = "new name";
    private final String newState = "active";
    private final String newGoal = "We will rock ya!";
    /**
     * Sent only by tooLongGoalFailsToUpdate, which expects the server to reject it with 400 rather
     * than truncate it.
     */
    private final String tooLongGoal = "On the other hand… On the other hand, we denounce with righteous indignation and dislike men who are so beguiled and demoralized by the charms of pleasure of the moment, so blinded by desire, that they cannot foresee the pain and trouble that are bound to ensue; and equal blame belongs to those who fail in their duty through weakness of will, which is the same as saying through shrinking from toil and pain. These cases are perfectly simple and easy to distinguish. In a free hour, when our power of choice is untrammelled and when nothing prevents our being able to do what we like best, every pleasure is to be welcomed and every pain avoided. But in certain circumstances and owing to the claims of duty or the obligations of business it will frequently occur that pleasures have to be repudiated and annoyances accepted. The wise man therefore always holds in these matters to this principle of selection: he rejects pleasures to secure other greater pleasures, or else he endures pains to avoid worse pains…";

    private SprintCreateJson originalSprint;
    /**
     * The template sets no state, so tests expect a sprint created from it to come back in this
     * state.
     */
    private final String originalState = "future";

    @Override
    @Before
    public void setUp() throws Exception {
        // The template below reads boardId, so the parent setup and the default board must be in
        // place before it is built.
        super.setUp();

        createDefaultBoard();

        // Only a builder value; no sprint exists until a test posts it, so each test gets a fresh
        // sprint id.
        originalSprint = SprintCreateJson.builder()
                .setName("name")
                .setOriginBoardId(boardId)
                .setStartDate(NOW.plusYears(1).toString())
                .setEndDate(newStartDate)
                .setGoal("Now, these points of data make a beautiful line. And we're out of beta. We're releasing on time!")
                .build();
    }

    @Test
    public void partialUpdateWorksForAllEditableFields() {
        // Sends every editable field at once, including the future to active move and the
        // NOW+2y..NOW+3y dates, then checks that each one comes back exactly as sent.
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                        .setName(this.newName)
                        .setState(this.newState)
                        .setStartDate(this.newStartDate)
                        .setEndDate(this.newEndDate)
                        .setGoal(this.newGoal)
                        .build()));
        assertThat(updatedSprint.getName(), is(newName));
        assertThat(updatedSprint.getState(), is(newState));
        assertThat(updatedSprint.getStartDate(), is(newStartDate));
        assertThat(updatedSprint.getEndDate(), is(newEndDate));
        assertThat(updatedSprint.getGoal(), is(newGoal));
    }

    @Test
    public void partialUpdateForNotDefinedFieldsDoesNotChangeThem() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // An empty builder omits every field, so a partial update must leave name, dates and goal
        // as created and the state at future.
        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                        .build()));
        assertThat(updatedSprint.getName(), is(originalSprint.getName()));
        assertThat(updatedSprint.getState(), is(originalState));
        assertThat(updatedSprint.getStartDate(), is(originalSprint.getStartDate()));
        assertThat(updatedSprint.getEndDate(), is(originalSprint.getEndDate()));
        assertThat(updatedSprint.getGoal(), is(originalSprint.getGoal()));
    }

    @Test
    public void partialUpdateWithEmptyGoalRemovesGoalCompletely() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // An empty string is the way to clear the goal: the response must show it as null, unlike
        // the null and missing cases below.
        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                        .setName(this.newName)
                        .setGoal("")
                        .build()));
        assertThat(updatedSprint.getName(), is(newName));
        assertThat(updatedSprint.getState(), is(originalState));
        assertThat(updatedSprint.getGoal(), nullValue());
    }

    @Test
    public void partialUpdateWithNullGoalDoesNotModifyGoal() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // An explicit null goal is treated like an omitted one in a partial update, so the
        // original goal survives while the name still changes.
        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                        .setName(this.newName)
                        .setGoal(null)
                        .build()));
        assertThat(updatedSprint.getName(), is(newName));
        assertThat(updatedSprint.getState(), is(originalState));
        assertThat(updatedSprint.getGoal(), is(goal));
    }

    @Test
    public void partialUpdateWithoutGoalDoesNotModifyGoal() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                        .setName(this.newName)
                        .build()));
        assertThat(updatedSprint.getName(), is(newName));
        assertThat(updatedSprint.getState(), is(originalState));
        assertThat(updatedSprint.getGoal(), is(goal));
    }

    @Test
    public void tooLongGoalFailsToUpdate() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // Only the status is checked here; the rejected body is not read.
        assertBadRequest(sprintClient().updateSprintPartially(sprintId, SprintJson.builder()
                .setGoal(tooLongGoal)
                .build()));
    }

    @Test
    public void fullUpdateWorksForAllEditableFields() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // Same payload as the partial test above, to show that a full update accepts every
        // editable field too.
        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprint(sprintId, SprintJson.builder()
                        .setName(this.newName)
                        .setState(this.newState)
                        .setStartDate(this.newStartDate)
                        .setEndDate(this.newEndDate)
                        .setGoal(this.newGoal)
                        .build()));
        assertThat(updatedSprint.getName(), is(newName));
        assertThat(updatedSprint.getState(), is(newState));
        assertThat(updatedSprint.getStartDate(), is(newStartDate));
        assertThat(updatedSprint.getEndDate(), is(newEndDate));
        assertThat(updatedSprint.getGoal(), is(newGoal));
    }

    @Test
    public void fullUpdateForNotDefinedAndNotRequiredFieldsSetThemToNull() {
        Long sprintId = assertCreated(sprintClient().createSprint(originalSprint)).getId();

        // A full update that sends only name and state clears the omitted optional fields to null,
        // the opposite of the partial update with an empty builder.
        SprintJson updatedSprint =
                assertOk(sprintClient().updateSprint(sprintId, SprintJson.builder()
                        .setName(originalSprint.getName())
                        .setState(originalState)
                        .build()));
        assertThat(updatedSprint.getName(), is(originalSprint.getName()));
        assertThat(updatedSprint.getState(), is(originalState));
        assertThat(updatedSprint.getStartDate(), nullValue());
        assertThat(updatedSprint.getEndDate(), nullValue());
        assertThat(updatedSprint.getGoal(), nullValue());
    }

    @Test
    public void stateCannotBeUpdatedForUnsupportedTransitions() {
        // Each call makes its own board and sprint, so the active to future case and the future to
        // closed case do not affect each other.
        assertCannotUpdateStateForUnsupportedTransition("active", "future");
        assertCannotUpdateStateForUnsupportedTransition("future", "closed");
    }

    @Test
    public void canUpdateNameForClosedSprint() {
        // This client overload returns the created SprintJson directly, with no status assertion.
        SprintJson sprint = sprintClient().createSprint("closed-sprint", "closed", boardId);

        SprintJson updatedSprint = assertOk(sprintClient().updateSprintPartially(sprint.getId(),
                SprintJson.builder().setName("asdf").build()));

        Assert.assertThat(updatedSprint.getName(), Matchers.equalTo("asdf"));
    }

    @Test
    public void canUpdateGoalForClosedSprint() {
        SprintJson sprint = sprintClient().createSprint("closed-sprint", "closed", boardId);

        SprintJson updatedSprint = assertOk(sprintClient().updateSprintPartially(sprint.getId(),
                SprintJson.builder().setGoal("We have new goal!").build()));

        Assert.assertThat(updatedSprint.getGoal(), Matchers.equalTo("We have new goal!"));
    }

    @Test
    public void cannotUpdateFieldOtherThatNameForClosedSprint() {
        // Each block below changes one field on a closed sprint and expects both update paths to
        // reject it, while the two tests above show that name and goal edits on a closed sprint
        // are accepted.
        SprintJson sprint = sprintClient().createSprint("closed-sprint", "closed", boardId);

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setStartDate(newStartDate);
            }
        });

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setEndDate(newEndDate);
            }
        });

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setState("active");
            }
        });
    }

    @Test
    public void completeSprintSetsCompleteDate() {
        // Creates the sprint already active so that one partial update to closed is a valid
        // completion; the response must then carry a complete date.
        SprintJson createSprintResponse = sprintClient().createSprint("sprint", "active", boardId);
        assertNotNull(createSprintResponse);

        Response<SprintJson> sprintJsonResponse = sprintClient().updateSprintPartially(createSprintResponse.getId(),
                SprintJson.builder().setState("closed").build());
        SprintJson result = assertOk(sprintJsonResponse);
        assertNotNull(result.getCompleteDate());
    }

    @Test
    public void datesAreValidatedWhenUpdating() {
        SprintJson sprint = assertCreated(sprintClient().createSprint(originalSprint));

        // With the start at NOW+1y, an end one day before it makes the range inverted.
        final String toEarlyEndDate = DateTime.parse(originalSprint.getStartDate()).minusDays(1).toString();

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setEndDate(toEarlyEndDate);
            }
        });

        // One day after the original end of NOW+2y, so the start would fall after the end.
        final String toLateStartDate = DateTime.parse(originalSprint.getEndDate()).plusDays(1).toString();

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setStartDate(toLateStartDate);
            }
        });
    }

    @Test
    public void nameMustBeSetWhenUpdatingFully() {
        SprintJson sprint = sprintClient().createSprint("name", boardId);

        // Copies every field of the created sprint and clears only the name, so the 400 can come
        // only from the missing name.
        SprintJson sprintToUpdate = SprintJson.builder(sprint).setName(null).build();
        assertBadRequest(sprintClient().updateSprint(sprint.getId(), sprintToUpdate));
    }

    @Test
    public void stateMustBeSetWhenUpdatingFully() {
        SprintJson sprint = sprintClient().createSprint("name", boardId);

        // As above, the only difference from the stored sprint is the missing state.
        SprintJson sprintToUpdate = SprintJson.builder(sprint).setState(null).build();
        assertBadRequest(sprintClient().updateSprint(sprint.getId(), sprintToUpdate));
    }

    @Test
    public void datesCanNotBeNullForActiveSprint() {
        // An active sprint is used because the check is that its dates may not be cleared; each
        // request clears one date while keeping the other.
        SprintJson sprint = sprintClient().createSprint("name", "active", boardId);

        SprintJson sprintToUpdate1 = SprintJson.builder(sprint).setStartDate(null).build();
        assertBadRequest(sprintClient().updateSprint(sprint.getId(), sprintToUpdate1));

        SprintJson sprintToUpdate2 = SprintJson.builder(sprint).setEndDate(null).build();
        assertBadRequest(sprintClient().updateSprint(sprint.getId(), sprintToUpdate2));
    }

    @Test
    public void updatingStateToActiveStartsSprint() throws Exception {
        // This local boardId hides the inherited field, so the sprint lives on a new scrum board.
        Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        SprintModel sprint = clientUtils().createSprint("sprint", boardId);

        DateTime startDate = new DateTime();
        // Moves the sprint to active and supplies both dates in the same request, with the end two
        // weeks after the start.
        Response<SprintJson> sprintJsonResponse = sprintClient().updateSprintPartially(sprint.id,
                SprintJson.builder()
                        .setState("active")
                        .setStartDate(startDate.toString())
                        .setEndDate(startDate.plusWeeks(2).toString())
                        .build());
        SprintJson result = assertOk(sprintJsonResponse);

        assertEquals("active", result.getState());
        assertNotNull(result.getStartDate());
        assertNotNull(result.getEndDate());
        // Parses both returned strings and compares them, so the test checks that the two-week gap
        // survives the round trip rather than checking the exact text.
        assertEquals(DateTime.parse(result.getStartDate()).plusWeeks(2), DateTime.parse(result.getEndDate()));
    }

    @Test
    public void updatingStateToActiveNeedsBothDates() throws Exception {
        Long boardId = clientUtils().createScrumBoard("scrum-board", projectId);
        // Created without dates, so each request below is missing at least one of the dates that
        // activation needs.
        final SprintJson createSprint = sprintClient().createSprint("sprint", boardId);

        assertBadRequestForPartialAndFullUpdate(createSprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setState("active");
            }
        });

        // A start date alone is still rejected, and the next block checks an end date alone.
        assertBadRequestForPartialAndFullUpdate(createSprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setState("active").setStartDate(new DateTime().toString());
            }
        });

        assertBadRequestForPartialAndFullUpdate(createSprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setState("active").setEndDate(new DateTime().toString());
            }
        });
    }

    /**
     * Random six-letter names keep the boards and sprints made by repeated calls within one test
     * distinct.
     */
    private void assertCannotUpdateStateForUnsupportedTransition(String currentState, final String resultingState) {
        Long boardId = clientUtils().createScrumBoard(RandomStringUtils.randomAlphabetic(6), projectId);
        SprintJson sprint = sprintClient().createSprint(RandomStringUtils.randomAlphabetic(6), currentState, boardId);

        assertBadRequestForPartialAndFullUpdate(sprint, new Effect<SprintJson.Builder>() {
            @Override
            public void apply(SprintJson.Builder builder) {
                builder.setState(resultingState);
            }
        });
    }

    /**
     * Runs the full update first and then the partial one; since each is expected to fail, the
     * sprint is the same when the second request is sent.
     */
    private void assertBadRequestForPartialAndFullUpdate(SprintJson existingSprint, Effect<SprintJson.Builder> fieldUpdate) {
        Long sprintId = existingSprint.getId();

        // Starts from all of the existing sprint's fields, so in the full update the mutated field
        // is the only difference from the stored sprint.
        SprintJson.Builder builderForFullUpdate = SprintJson.builder(existingSprint);
        fieldUpdate.apply(builderForFullUpdate);
        assertBadRequest(sprintClient().updateSprint(sprintId, builderForFullUpdate.build()));

        // Starts from an empty builder, so the partial request carries only the mutated field.
        SprintJson.Builder builderForPartialUpdate = SprintJson.builder();
        fieldUpdate.apply(builderForPartialUpdate);
        assertBadRequest(sprintClient().updateSprintPartially(sprintId, builderForPartialUpdate.build()));
    }
}
