/*
 * Tests the sprint suggestions that jqlAutocompleteClient returns for the Sprint field. Each test
 * seeds sprints, usually adds a decoy that should not match, calls getAutocomplete with a query,
 * and checks how many results come back and what their display names are. Expected display names
 * are built locally as the sprint name, an optional formatted start date, then the id in
 * parentheses, with each occurrence of the query wrapped in bold tags by boldQueryInDisplayName.
 * before() must run first because it builds all four clients. Two tests switch the autocomplete
 * client to user "test" to check board visibility.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.CreateSprintRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.JqlAutocompleteClient;
import com.atlassian.jira.testkit.client.restclient.JqlAutocompleteResult;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.jupiter.api.DisplayName;

import static com.atlassian.greenhopper.dataset.DefaultDataSet.SCRUM_BOARD_ID;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static java.util.Arrays.asList;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class SprintSearchSuggestionsTest extends AbstractGreenHopperRestTest {

    private SprintClient sprintClient;
    private JqlAutocompleteClient jqlAutocompleteClient;

    /**
     * Every matching query comes from this name: the two constants below are its prefixes "D" and
     * "Da", and one test uses the whole name.
     */
    private static final String MATCHING_SPRINT_NAME = "Daj Sprint";
    private static final String MATCHING_SPRINT_QUERY_FIRST_LETTER = MATCHING_SPRINT_NAME.substring(0, 1);
    private static final String MATCHING_SPRINT_QUERY_TWO_FIRST_LETTER = MATCHING_SPRINT_NAME.substring(0, 2);
    /**
     * Names the autocomplete field, and one visibility test also uses it as the search text.
     */
    private static final String FIELD_NAME = "Sprint";
    /**
     * Decoy created in most tests; it contains neither "D", "Da" nor the whole matching name, so a
     * correct search leaves it out.
     */
    private static final String NOT_MATCHING_SPRINT_NAME = "Other Sprint";
    private RapidViewClient rapidViewClient;
    private ClientUtils clientUtils;

    @Before
    public void before() {
        sprintClient = new SprintClient(getEnvironmentData());
        rapidViewClient = new RapidViewClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        // Queries run as admin unless a test calls loginAs with another user.
        jqlAutocompleteClient = new JqlAutocompleteClient(getEnvironmentData()).loginAs("admin");
    }

    @Test
    @DisplayName("Suggestion should retrieve sprint that match one character query")
    public void sprintSuggestionShouldRetrieveOnlySprintThatMatchQuery() {
        assertSprintSuggestionsForQueryByName(MATCHING_SPRINT_QUERY_FIRST_LETTER);
    }

    @Test
    @DisplayName("Suggestion should retrieve sprint that match two characters query")
    public void sprintSuggestionShouldRetrieveOnlySprintThatMatchQueryWithTwoCharacters() {
        assertSprintSuggestionsForQueryByName(MATCHING_SPRINT_QUERY_TWO_FIRST_LETTER);
    }

    @Test
    @DisplayName("Suggestion should retrieve sprint that match whole query")
    public void sprintSuggestionShouldRetrieveOnlySprintThatMatchWholeQuery() {
        //the sprint name is similiar to MATCHING_SPRINT_NAME but is shorter
        createSprintWithName(getNameThatIsSimilarToMatchingQueryButShorter(MATCHING_SPRINT_NAME));

        // The shorter sprint, "Daj Spri" (10 characters less 2), does not contain the full query,
        // so only the sprint created inside the helper should be suggested.
        assertSprintSuggestionsForQueryByName(MATCHING_SPRINT_NAME);
    }

    /**
     * Creates one matching sprint and the decoy, then expects exactly one suggestion shaped "name
     * (id)". For example, query "Da" with id 42 gives "<b>Da</b>j Sprint (42)".
     */
    private void assertSprintSuggestionsForQueryByName(final String query) {
        final Long expectedId = createSprintWithName(MATCHING_SPRINT_NAME).getId();
        final String expectedName = boldQueryInDisplayName(MATCHING_SPRINT_NAME, query);
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);
        final String expectedDisplayName = String.format("%s (%d)", expectedName, expectedId);

        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, query).results;

        assertThat("There should be only one suggested sprint", suggestions.size(), equalTo(1));
        assertThat("Sprint's display name should be equal to", suggestions.get(0).displayName, equalTo(expectedDisplayName));
    }

    @Test
    @DisplayName("Display name should contain start date if set")
    public void sprintDisplayNameShouldContainDateIfSet() throws ParseException {
        // The same pattern parses the input and formats the expected text, so the expected date
        // has minute precision and the default time zone on both sides.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        final Date date = simpleDateFormat.parse("2013-06-21 15:12");
        final SprintModel expectedSprint = createSprintWithNameAndDate(MATCHING_SPRINT_NAME, date.toInstant());
        final Long expectedID = expectedSprint.getId();
        final String expectedName = boldQueryInDisplayName(MATCHING_SPRINT_NAME, MATCHING_SPRINT_QUERY_FIRST_LETTER);
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);
        // With a start date set, the expected form becomes "name - start (id)"; the end date,
        // seven days later, does not appear.
        final String expectedDisplayName = String.format("%s - %s (%d)", expectedName, simpleDateFormat.format(date), expectedID);

        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, MATCHING_SPRINT_QUERY_FIRST_LETTER).results;

        assertThat("There should be only one suggested sprint", suggestions.size(), equalTo(1));
        assertThat("Sprint's display name should be equal to", suggestions.get(0).displayName, equalTo(expectedDisplayName));
    }

    @Test
    @DisplayName("Multiple suggestions should be retrieved")
    public void sprintSuggestionShouldRetrieveMultipleSprintsThatMatchQuery() {
        // Ten sprints stay below the cap, so all ten are expected back.
        final int numberOfMatchingSprints = 10;
        assertNumberOfSprintSuggestions(numberOfMatchingSprints, numberOfMatchingSprints);
    }

    @Test
    @DisplayName("Only maximum allowed results should be retrieved")
    public void sprintSuggestionShouldRetrieveOnlyMaximumAllowedResults() {
        // Twenty matching sprints exist but only 15 are expected, so the endpoint is expected to
        // cap suggestions at 15.
        final int expectedNumberOfMatchingSprints = 15;
        final int numberOfMatchingSprintsToCreate = 20;
        assertNumberOfSprintSuggestions(expectedNumberOfMatchingSprints, numberOfMatchingSprintsToCreate);
    }

    private void assertNumberOfSprintSuggestions(final int expectedNumberOfMatchingSprints, int numberOfMatchingSprintsToCreate) {
        // The index is ignored. Each pass creates another sprint with the same name, so duplicate
        // names are created and each gets its own id.
        IntStream.range(0, numberOfMatchingSprintsToCreate).boxed().forEach(sprintNumber -> createSprintWithName(MATCHING_SPRINT_NAME));
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);

        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, MATCHING_SPRINT_QUERY_FIRST_LETTER).results;

        assertThat(String.format("There should be only %d suggested sprints", expectedNumberOfMatchingSprints), suggestions.size(), equalTo(expectedNumberOfMatchingSprints));
    }

    @Test
    @DisplayName("Suggestion should be empty for empty query")
    public void sprintSuggestionShouldBeEmptyIfQueryIsEmpty() {
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);

        // A sprint exists, yet an empty query must still yield no suggestions.
        final String emptyQuery = "";
        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, emptyQuery).results;

        assertThat("Suggestions should be empty", suggestions, is(empty()));
    }

    @Test
    @DisplayName("Suggestion should retrieve sprint with id")
    public void sprintSuggestionShouldRetrieveOnlySprintWithGivenId() {
        final Long expectedId = createSprintWithName(MATCHING_SPRINT_NAME).getId();
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);

        // Radix 10 gives the plain decimal digits of the id, such as "42", as the search text.
        final String query = Long.toString(expectedId, 10);
        final String expectedDisplayName = String.format("%s (%d)", MATCHING_SPRINT_NAME, expectedId);
        // Bolding runs over the whole display name, so the id is marked: "Daj Sprint (<b>42</b>)".
        // The name has no digits, so nothing else is bolded.
        final String boldExpectedDisplayName = boldQueryInDisplayName(expectedDisplayName, query);
        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, query).results;

        assertThat("There should be only one sprint with given id", suggestions.size(), equalTo(1));
        assertThat("Sprint's display name should be equal to", suggestions.get(0).displayName, equalTo(boldExpectedDisplayName));
    }

    @Test
    @DisplayName("Suggestion shouldn't retrieve any sprint if sprint with given id doesn't exist")
    public void sprintSuggestionShouldNotRetrieveAnySprintIfSprintWithGivenIdDoesNotExist() {
        // Adding 1000 to a freshly created id, for example 42 to 1042, aims at an id no sprint in
        // the test has. The decoy name holds no digits, so nothing should match by name either.
        final Long expectedId = createSprintWithName(NOT_MATCHING_SPRINT_NAME).getId() + 1000;

        final String query = Long.toString(expectedId, 10);
        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, query).results;

        assertThat("Suggestions should be empty", suggestions.size(), equalTo(0));
    }

    @Test
    @DisplayName("Suggestion should retrieve both sprint with given id and sprint that name contains number equals to id")
    public void sprintSuggestionShouldRetrieveBothSprintWithGivenIdAndSprintThatNameContainsNumberEqualsToId() {
        final Long expectedId = createSprintWithName(MATCHING_SPRINT_NAME).getId();
        // The second sprint's name embeds the first sprint's id, for example "Daj Sprint #42", so
        // it matches the id query by name.
        final String sprintNameWithIdInName = MATCHING_SPRINT_NAME + String.format(" #%d", expectedId);
        final Long expectedIdForSprintWithIdInName = createSprintWithName(sprintNameWithIdInName).getId();
        createSprintWithName(NOT_MATCHING_SPRINT_NAME);

        final String query = Long.toString(expectedId, 10);
        final String expectedDisplayName = String.format("%s (%d)", MATCHING_SPRINT_NAME, expectedId);
        final String expectedDisplayNameForSprintWithIdInName = String.format("%s (%d)", sprintNameWithIdInName, expectedIdForSprintWithIdInName);
        final String boldExpectedDisplayName = boldQueryInDisplayName(expectedDisplayName, query);
        // replace marks every occurrence of the query, giving "Daj Sprint #<b>42</b> (43)". If the
        // second id also contained "42", that part would be bolded too.
        final String boldExpectedDisplayNameForSprintWithIdInName = boldQueryInDisplayName(expectedDisplayNameForSprintWithIdInName, query);
        // Each expected value is that sprint's own id as text, so the second entry's value is
        // "43", not the query. containsInAnyOrder compares with equals and ignores order.
        final List<JqlAutocompleteResult> expectedSuggestions = asList(
                expectedResult(boldExpectedDisplayName, query),
                expectedResult(boldExpectedDisplayNameForSprintWithIdInName, Long.toString(expectedIdForSprintWithIdInName, 10)));
        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient.getAutocomplete(FIELD_NAME, query).results;

        assertThat("There should be only 2 suggested sprints", suggestions.size(), equalTo(2));
        assertThat("Sprint's display names should be equal to", suggestions, containsInAnyOrder(expectedSuggestions.toArray()));
    }

    @Test
    @DisplayName("Suggestions should retrieve only sprints visible to the user")
    public void sprintSuggestionShouldRetrieveOnlySprintsVisibleToTheUser() {
        final String TEST_USERNAME = "test";
        // Two new boards: one restricted to user "test" and one to admin, so each sprint below is
        // visible to only one of them.
        final Long boardOnlyForUser = rapidViewClient.createBoardOnlyForUser("SCRUM", TEST_USERNAME);
        final Long boardOnlyForAdmin = rapidViewClient.createBoardOnlyForAdmin("SCRUM");

        // These sprints are created on the new boards through sprintClient directly, and their ids
        // are read from the response body without assertOk.
        final Long userSprintId = sprintClient.createSprint(
                boardOnlyForUser,
                CreateSprintRequest.builder()
                        .name("Sprint For User")
                        .build()
        ).body.id;

        final Long adminSprintId = sprintClient.createSprint(
                boardOnlyForAdmin,
                CreateSprintRequest.builder()
                        .name("Sprint For Admin")
                        .build()
        ).body.id;

        // The search text "Sprint" appears in both sprint names, so only visibility can keep the
        // admin sprint out.
        final String searchQuery = FIELD_NAME;
        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient
                .loginAs(TEST_USERNAME)
                .getAutocomplete(FIELD_NAME, searchQuery).results;

        final String expectedDisplayName = String.format("%s (%d)", "Sprint For User", userSprintId);
        // The expected entry is "<b>Sprint</b> For User (id)".
        final String boldExpectedDisplayName = boldQueryInDisplayName(expectedDisplayName, searchQuery);
        assertThat("There should be only one sprint", suggestions.size(), is(1));
        assertThat("Sprint's display name should be equal to", suggestions.get(0).displayName, is(boldExpectedDisplayName));
    }

    @Test
    @DisplayName("Suggestions should not retrieve sprints that don't match the search query even though the user has access to them")
    public void sprintSuggestionsShouldNotRetrieveNotMatchingSprints() {
        final String TEST_USERNAME = "test";
        final Long boardNotVisibleToUser = rapidViewClient.createBoardOnlyForAdmin("SCRUM");
        // The issue is created in the SCRUM project, which the user can see, and is then placed in
        // a sprint on the admin-only board.
        final String issueVisibleToUser = clientUtils.createIssue("Story", "SCRUM", "Issue visible to the user").key;
        // "ABC" sits on the admin-only board and holds no issue the user can see.
        clientUtils.createSprint(boardNotVisibleToUser, CreateSprintRequest.builder().name("ABC").build());
        // This second sprint on the same board becomes reachable through the visible issue, but
        // its name lacks "ABC", so it must not be suggested either.
        clientUtils.createSprintAndAddIssues("Sprint visible to user", boardNotVisibleToUser, issueVisibleToUser);

        final List<JqlAutocompleteResult> suggestions = jqlAutocompleteClient
                .loginAs(TEST_USERNAME)
                .getAutocomplete(FIELD_NAME, "ABC").results;

        assertThat(suggestions, is(empty()));
    }

    /**
     * Builds a result carrying only displayName and value, to compare against the server's results
     * with equals.
     */
    private static JqlAutocompleteResult expectedResult(final String displayName, final String value) {
        final JqlAutocompleteResult expected = new JqlAutocompleteResult();
        expected.displayName = displayName;
        expected.value = value;
        return expected;
    }

    /**
     * String.replace is literal and case-sensitive: query "d" would leave "Daj Sprint" unbolded,
     * while every exact occurrence of the query is wrapped.
     */
    private String boldQueryInDisplayName(final String sprintName, final String query) {

        final String boldQuery =  String.format("<b>%s</b>", query);
        return sprintName.replace(query, boldQuery);
    }

    private SprintModel createSprintWithName(String sprintName) {
        final CreateSprintRequest sprintToCreate = CreateSprintRequest.builder()
                .name(sprintName)
                .build();
        return createSprint(sprintToCreate);
    }

    private SprintModel createSprintWithNameAndDate(String sprintName, Instant date) {
        final CreateSprintRequest sprintToCreate = CreateSprintRequest.builder()
                .name(sprintName)
                .startDate(date)
                .endDate(date.plus(7, ChronoUnit.DAYS))
                .build();
        return createSprint(sprintToCreate);
    }

    /**
     * Every helper-created sprint goes on SCRUM_BOARD_ID, and assertOk yields the created
     * SprintModel from the response.
     */
    private SprintModel createSprint(CreateSprintRequest sprintToCreate) {
        return assertOk(sprintClient.createSprint(SCRUM_BOARD_ID, sprintToCreate));
    }

    /**
     * Drops the last two characters, turning "Daj Sprint" into "Daj Spri". Names shorter than two
     * characters make substring throw StringIndexOutOfBoundsException.
     */
    private String getNameThatIsSimilarToMatchingQueryButShorter(String sprintName) {
        int sprintNameLength = sprintName.length();
        return sprintName.substring(0, sprintNameLength - 2);
    }
}
