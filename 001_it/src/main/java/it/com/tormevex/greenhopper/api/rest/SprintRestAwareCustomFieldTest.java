/*
 * Verifies that, once the REST-aware sprint dark feature is enabled for the site, an issue's
 * sprint custom field comes back from the issue REST API as maps holding the sprint's id, name,
 * state and board id. The data set is restored once for the class, and prepare builds the two
 * clients after the base class preparation. The test creates a board, a Bug issue in project PRO
 * and a started sprint containing that issue, then fetches only the sprint field of the issue.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.util.StringList;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.webdriver.greenhopper.data.DarkFeature;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.ArrayList;
import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class SprintRestAwareCustomFieldTest extends AbstractGreenHopperRestTest {

    private IssueClient issueClient;

    public static final String SPRINT_NAME = "sprint";
    private ClientUtils clientUtils;

    @Override
    @Before
    public void prepare() {
        super.prepare();
        this.clientUtils = new ClientUtils(getEnvironmentData());
        this.issueClient = new IssueClient(getEnvironmentData());
    }

    @Test
    public void testRestAwareSprintFieldIsReturnedIfDarkfeatureIsEnabled() {
        backdoor().darkFeatures().enableForSite(DarkFeature.REST_AWARE_SPRINT_FIELD.getKey());

        Long boardId = clientUtils.createScrumBoard("board", ActiveSprintDataSet.PROJECT_ID);
        String issueKey = clientUtils.createIssue("Bug", "PRO", "summary").key;
        // The issue key is passed when the sprint is created and started, so the issue is in an
        // active sprint before its field is read.
        Long sprintId = clientUtils.createAndStartSprint(SPRINT_NAME, boardId, issueKey).id;

        // get(0) takes the first sprint in the field's list and throws IndexOutOfBoundsException
        // if the list is empty.
        Map<String, Object> sprintAsMap = getSprintField(issueKey).get(0);

        // The map equality uses equals, and a Long never equals an Integer, so the ids are
        // compared as ints to match the numbers parsed from JSON.
        MatcherAssert.assertThat(sprintAsMap, Matchers.is(ImmutableMap.of(
                "id", sprintId.intValue(),
                "name", SPRINT_NAME,
                "state", "active",
                "boardId", boardId.intValue()
        )));
    }

    /**
     * The cast checks only the raw ArrayList type at runtime; the element type is not checked
     * until an entry is used as a map.
     */
    private ArrayList<Map<String, Object>> getSprintField(String issueKey) {
        return (ArrayList<Map<String, Object>>) (getCustomField(issueKey, ActiveSprintDataSet.SPRINT_CUSTOM_FIELD_ID));
    }

    private Object getCustomField(String issueKey, Long customFieldId) {
        // Builds the field name from the id (for example 10000 gives "customfield_10000") and asks
        // for only that field; the same name is then read from the fields map.
        Issue partially = issueClient.getPartially(issueKey, StringList.fromList("customfield_" + customFieldId));
        return partially.fields.get("customfield_" + customFieldId);
    }
}
