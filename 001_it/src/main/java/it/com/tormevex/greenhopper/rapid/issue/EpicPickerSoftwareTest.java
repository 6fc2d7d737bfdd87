/*
 * Checks the epic link picker in Jira's edit dialog under both licence states and with the
 * done-epic filter. setUp logs in as admin and puts the Epic Status, Epic Link and Sprint fields
 * on the default screen. It then creates a project with a scrum board and one bug, and the tests
 * act on that bug. Both licence tests run the same linking flow after setting an invalid or a
 * valid software licence, so linking must work either way. Epics FULL-14 and FULL-5 come from the
 * restored data.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.dialogs.quickedit.EditIssueDialog;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.field.EpicLinkPicker;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.greenhopper.license.BaseJiraSoftwareLicenseTest;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

@Restore("test-data.zip")
public class EpicPickerSoftwareTest extends BaseJiraSoftwareLicenseTest
{

    private final static String DEFAULT_SCREEN = "Default Screen";

    @Inject
    private ClientUtils clientUtils;


    private IssueCreateResponse issue;
    private GhViewIssuePage ghViewIssuePage;
    /**
     * The bug created in setUp becomes EPT-1, which is why the done epic created later in the
     * toggle test is expected as EPT-2.
     */
    private final static String testProjectKey = "EPT";

    @Before
    public void setUp()
    {
        login("admin");
        // Epic Status goes on the screen through the backdoor, and Epic Link and Sprint are added
        // below through a ScreensControl.
        backdoor().screensControl().addFieldToScreen(DEFAULT_SCREEN, "Epic Status");

        ProjectControl projectControl = new ProjectControl(getEnvironmentData());
        Long testProjectId = projectControl.addProjectAndGetId("Epic Picker Test Project", testProjectKey, "admin");

        ScreensControl screensControl = new ScreensControl(getEnvironmentData());
        screensControl.addFieldToScreen("Default Screen", "Epic Link");
        screensControl.addFieldToScreen("Default Screen", "Sprint");

        clientUtils.createScrumBoard("A Scrum Board", testProjectId);

        issue = clientUtils.createIssue("Bug", testProjectKey, "A bug in Full");
    }

    @Test
    public void testAddingIssueToEpicWhenUnlicensed() throws Exception
    {
        setInvalidSoftwareLicense();
        addIssueToEpicTest();
    }

    @Test
    public void testAddingIssueToEpicWhenLicensed() throws Exception
    {
        setValidSoftwareLicense();
        addIssueToEpicTest();
    }

    /**
     * Test the toggling of the show done checkbox mode
     *
     * @throws Exception
     */
    @Test
    public void testTogglingShowDoneEpicCheckBox() throws Exception
    {
        // Add done epic
        IssueCreateResponse epic = clientUtils.createEpic(testProjectKey, "This is a done epic", DefaultDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, "Im done");
        // Sets the new epic's status to the data set's done status, which is what the picker's
        // default view hides.
        clientUtils.setCustomFieldValue(epic.key, DefaultDataSet.EPIC_STATUS_CUSTOM_FIELD_ID, ImmutableMap.of("id", DefaultDataSet.EPIC_DONE_STATUS_ID.toString()));

        goToIssue(issue.key);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        EpicLinkPicker epicLinkPicker = getEpicLinkPicker(editDialog);

        // Trigger epic suggestions
        Poller.waitUntilTrue(epicLinkPicker.triggerSuggestions().isSuggestionsOpen());

        // Toggle to show done epics and verify all epics are shown
        epicLinkPicker.toggleShowDoneCheckbox();
        Poller.waitUntilTrue(epicLinkPicker.isShowDoneMode());
        List<String> allEpics = epicLinkPicker.getSuggestions();
        // Exact list equality, so order counts too: the done epic comes first, followed by the two
        // open epics from the restored data.
        assertThat(allEpics, is(Arrays.asList("Im done - (EPT-2 \u2022 Done)", "Big Ass Epic - (FULL-14)", "unlabelled-FULL-5 - (FULL-5)")));

        // Toggle back to default view which hides done epics and check done epic is hidden
        epicLinkPicker.getSuggestions();
        epicLinkPicker.toggleShowDoneCheckbox();
        Poller.waitUntilFalse(epicLinkPicker.isShowDoneMode());
        List<String> openEpics = epicLinkPicker.getSuggestions();
        // With show-done switched off, only the two open epics remain, in the same order.
        assertThat(openEpics, is(Arrays.asList("Big Ass Epic - (FULL-14)", "unlabelled-FULL-5 - (FULL-5)")));

        epicLinkPicker.getSuggestions();
    }

    /**
     * Links the epic by its key FULL-14 and reloads the issue. Both the view field and the picker
     * are then checked against the epic's name, not its key.
     */
    private void addIssueToEpicTest() throws Exception
    {
        goToIssue(issue.key);
        String epicKey = "FULL-14";
        String epicName = "Big Ass Epic";
        addCurrentIssueToEpic(epicKey);
        goToIssue(issue.key);
        assertViewIssueEpicFieldContainsEpic(epicName);
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        assertEditDialogHasEpicSelected(editDialog, epicName);
    }

    private void assertEditDialogHasEpicSelected(EditIssueDialog editIssueDialog, String epicKey)
    {
        // The value compared here is the epic name that addIssueToEpicTest passes in.
        assertThat("Epic should be selected.", getEpicLinkPicker(editIssueDialog).getValue(), is(epicKey));
    }

    private void assertViewIssueEpicFieldContainsEpic(final String epicKey)
    {
        // Polls for a substring, so it passes once the field's text includes the name.
        Poller.waitUntilTrue("View issue epic link field should contain value.", Conditions.forMatcher(getTextForEpicLinkField(), containsString(epicKey)));
    }

    private void addCurrentIssueToEpic(String epicKey)
    {
        EditIssueDialog editDialog = ghViewIssuePage.editIssue();
        EpicLinkPicker epicLinkPicker = getEpicLinkPicker(editDialog);
        epicLinkPicker.selectEpic(epicKey);
        editDialog.submit();
    }


    private void goToIssue(String issueKey)
    {
        ghViewIssuePage = navigator.viewIssue(issueKey);
    }

    private EpicLinkPicker getEpicLinkPicker(EditIssueDialog editIssueDialog)
    {
        // The container class carries custom field id 10420, the same id the view-page text query
        // uses.
        return editIssueDialog.getCustomField(EpicLinkPicker.class, "js-customfield_10420-ss-container");
    }

    private TimedQuery<String> getTextForEpicLinkField()
    {
        return ghViewIssuePage.getTextForCustomField(10420L);
    }
}
