/*
 * Drives the issue navigator's bulk edit through the browser to set the Sprint field on every
 * issue with no sprint. Each test searches, opens bulk change from the tools menu, selects all
 * issues, chooses edit, types a sprint id into the field and checks the confirmation page. The
 * non-blank test first creates a sprint over REST so it has a real id to enter, then expects the
 * confirmation page to show the sprint's name instead of that id. The helpers must run in order
 * because each stores the page object the next one uses.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.navigator.BulkEdit;
import com.atlassian.jira.pageobjects.navigator.ChooseOperation;
import com.atlassian.webdriver.greenhopper.component.bulkedit.JiraEditDetails;
import com.atlassian.webdriver.greenhopper.component.bulkedit.JiraEditDetailsConfirm;
import com.atlassian.webdriver.greenhopper.component.navigator.JiraIssueNavigatorToolsMenu;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class BulkEditSprintTest extends AbstractGreenHopperWebTest
{
    private JiraIssueNavigatorToolsMenu toolsMenu;
    private BulkEdit bulkEdit;
    private ChooseOperation chooseOperation;
	private JiraEditDetails jiraEditDetails;
	private JiraEditDetailsConfirm jiraEditDetailsConfirm;
	/**
	 * Filled in by injection, not by this class, and used only by the non-blank test.
	 */
	@Inject
	private SprintClient sprintClient;
    private final String SPRINT_FIELD = "Sprint";

    private void gotoSearchPage()
    {
        String searchString = "";
        // The JQL keeps issues with an empty Sprint field whose type is a standard, non-sub-task
        // type.
        searchString += "\"Sprint\" IS EMPTY";
        searchString += " AND issuetype IN standardIssueTypes()";
        navigator.gotoSearchPage(searchString);
    }

    private void startBulkChange()
    {
        // The menu is bound again on each call, so it tracks whatever page the navigator is on
        // after the search.
        toolsMenu = navigator.bind(JiraIssueNavigatorToolsMenu.class);
        toolsMenu.open();
        bulkEdit = toolsMenu.bulkChange();
    }

    private void selectIssuesAndAdvance()
    {
        bulkEdit.selectAllIssues();
        chooseOperation = bulkEdit.chooseOperation();

    }

	private void changeSprintAndAdvance(String sprintId)
	{
		jiraEditDetails = navigator.bind(JiraEditDetails.class);
		// The same number is passed to the checkbox and to typeValue so both act on one field; the
		// value is typed in, not picked from a list.
		jiraEditDetails.selectCheckBox(10320L);
		jiraEditDetails.typeValue(10320L, sprintId);
		jiraEditDetailsConfirm = jiraEditDetails.confirmOperation();
	}

	@Test
	public void testNonBlankSprint()
	{
		String sprintName = "Test Sprint 1";
		// Creates the sprint on the ASD board of the default data set; assertOk fails the test on
		// a non-OK response and otherwise returns the body, whose id is read next.
		SprintModel sprintModel = ResponseStatusCodeMatcher.assertOk(sprintClient.createSprint(DefaultDataSet.RapidViews.ASD.id, sprintName));
		String sprintId = sprintModel.id.toString();
		gotoSearchPage();
		startBulkChange();
		selectIssuesAndAdvance();
		chooseOperation.editIssues();
		// The id is entered, but the check below expects the sprint name, so the page must resolve
		// the id to its sprint.
		changeSprintAndAdvance(sprintId);
		Assert.assertThat("The newly updated Sprint value should be shown here, " +
                                   "and if the new value is blank there" +
                                   "should be no null pointer exception",
		           jiraEditDetailsConfirm.updatedFieldIsCorrect(SPRINT_FIELD, sprintName),
		           CoreMatchers.is(true));
	}

	@Test
	public void testBlankSprint()
	{
		gotoSearchPage();
		startBulkChange();
		selectIssuesAndAdvance();
		chooseOperation.editIssues();
		// No sprint is created here; the blank value is typed in and an empty value is expected on
		// the confirmation page.
		changeSprintAndAdvance("");
		Assert.assertThat("The newly updated Sprint value should be shown here, " +
                                   "and if the new value is blank there" +
                                   "should be no null pointer exception",
		           jiraEditDetailsConfirm.updatedFieldIsCorrect(SPRINT_FIELD, ""),
		           CoreMatchers.is(true));
	}
}
