/*
 * Browser tests for the Sprint picker in the quick-create issue dialog. Before each test, the
 * Sprint field is added to the Default Screen and two projects, TESTA and TESTB, each get a scrum
 * board. Each board then gets an active sprint with a random name, started with one bug. Both
 * tests turn on the relevant-sprints feature and open the dialog from board A. With only that, the
 * picker must offer sprint A alone; after ticking the show-done checkbox, it must offer both
 * sprints.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.field.EditSprintPicker;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@Restore ("test-data.zip")
public class CreateSprintPickerTest extends AbstractGreenHopperWebTest {

    @Inject
    private ClientUtils clientUtils;

    // Set in setUp. The tests navigate only to board A; board B serves to hold the second active
    // sprint.
    private Long scrumBoardAId;
    private Long scrumBoardBId;
    private RapidBoardPage rapidBoardPage;
    private static final String sprintPickerTestProjectAKey = "TESTA";
    private static final String sprintPickerTestProjectBKey = "TESTB";
    private static final String SPRINT_PREFIX = "Sprint ";
    private String activeSprintAName;
    private String activeSprintBName;

    @Before
    public void setUp() {
        login("admin");

        final ProjectControl projectControl = new ProjectControl(getEnvironmentData());
        final ScreensControl screensControl = new ScreensControl(getEnvironmentData());

        // Adds the Sprint field to the Default Screen so that forms using that screen can show the
        // field that getSprintPicker looks up.
        screensControl.addFieldToScreen("Default Screen", "Sprint");


        final Long sprintPickerTestAId = projectControl.addProjectAndGetId("Sprint Picker Test Project1", sprintPickerTestProjectAKey, "admin");
        final Long sprintPickerTestBId = projectControl.addProjectAndGetId("Sprint Picker Test Project2", sprintPickerTestProjectBKey, "admin");
        scrumBoardAId = clientUtils.createScrumBoard("A Scrum Board", sprintPickerTestAId);
        scrumBoardBId = clientUtils.createScrumBoard("A Scrum Board2", sprintPickerTestBId);
        // A name is the prefix plus the first 20 characters of a random UUID: 8 hex, dash, 4 hex,
        // dash, 4 hex, dash, 1 hex. This keeps names unique per run, so the contains checks match
        // only these sprints.
        activeSprintAName = SPRINT_PREFIX + StringUtils.substring(UUID.randomUUID().toString(), 0, 20);
        activeSprintBName = SPRINT_PREFIX + StringUtils.substring(UUID.randomUUID().toString(), 0, 20);

        final IssueCreateResponse issueForStartingSprintA = clientUtils.createIssue("Bug", sprintPickerTestProjectAKey, "A");
        final IssueCreateResponse issueForStartingSprintB = clientUtils.createIssue("Bug", sprintPickerTestProjectBKey, "B");
        // Each sprint is started with the bug created in its own project, which gives one active
        // sprint per board.
        clientUtils.createAndStartSprint(activeSprintAName, scrumBoardAId, issueForStartingSprintA.key);
        clientUtils.createAndStartSprint(activeSprintBName, scrumBoardBId, issueForStartingSprintB.key);
    }

    @Test
    public void testPickerSuggestionsListWithProjectKeyFilterOn() {
        featuresClient.postRelevantSprintsToggle(true);
        this.rapidBoardPage = navigator.gotoRapidBoard(scrumBoardAId);

        final QuickCreateIssueDialog quickCreateIssueDialog = this.rapidBoardPage.openCreateIssueDialog();

        EditSprintPicker editSprintPicker = getSprintPicker(quickCreateIssueDialog);
        editSprintPicker = editSprintPicker.triggerSuggestions();

        // Suggestions are read with a 1000 ms timeout. The first entry is removed, so the content
        // and size assertions cover only the entries after it.
        List<String> suggestions = Lists.newArrayList(editSprintPicker.suggestSprints().by(1000));
        suggestions.remove(0);

        Assert.assertEquals("Sprint from Project A is in the sprint picker suggestions", true, suggestions.get(0).contains(activeSprintAName));
        Assert.assertEquals("There is exactly one suggestion in sprint picker", 1, suggestions.size());
    }

    @Test
    public void testShowAllToggleInSprintDropdown() {
        featuresClient.postRelevantSprintsToggle(true);
        this.rapidBoardPage = navigator.gotoRapidBoard(scrumBoardAId);

        final QuickCreateIssueDialog quickCreateIssueDialog = this.rapidBoardPage.openCreateIssueDialog();

        EditSprintPicker editSprintPicker = getSprintPicker(quickCreateIssueDialog);
        editSprintPicker = editSprintPicker.triggerSuggestions();
        // The wait for show-done mode keeps the suggestions from being read before the picker has
        // switched its list.
        editSprintPicker.toggleShowDoneCheckbox();
        Poller.waitUntilTrue(editSprintPicker.isShowDoneMode());
        List<String> suggestions = Lists.newArrayList(editSprintPicker.suggestSprints().by(2000));
        suggestions.remove(0);

        // The order of the two sprints is not fixed, so each may sit at index 0 or 1. Together
        // with the size check of 2, this means exactly sprints A and B are listed.
        Assert.assertEquals("The sprint suggestions contain sprint A as first or second suggestion", true, (suggestions.get(0).contains(activeSprintAName) || suggestions.get(1).contains(activeSprintAName)));
        Assert.assertEquals("The sprint suggestions contain sprint B as first or second suggestion", true, (suggestions.get(0).contains(activeSprintBName) || suggestions.get(1).contains(activeSprintBName)));

        Assert.assertEquals("There are exactly two suggestions in sprint picker", 2, suggestions.size());
    }

    private EditSprintPicker getSprintPicker(final QuickCreateIssueDialog quickCreateIssueDialog) {
        // Finds the sprint field inside the dialog by its container id and binds it as an
        // EditSprintPicker.
        return quickCreateIssueDialog.getCustomField("js-customfield_10320-ss-container", EditSprintPicker.class);
    }
}
