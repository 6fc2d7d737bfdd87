/*
 * Drives the issue navigator's bulk edit through the browser to set the Epic Link field on every
 * issue a search returns. Each test runs a search, opens bulk change from the tools menu, selects
 * all issues, chooses edit, sets the field and reads the confirmation page. One test sets an epic
 * key and the other a blank value, and both check the value the confirmation page shows. The
 * helpers must run in the order the tests use, because each stores the page object that the next
 * step works on.
 */
package it.com.tormevex.greenhopper.rapid.search;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.navigator.BulkEdit;
import com.atlassian.jira.pageobjects.navigator.ChooseOperation;
import com.atlassian.webdriver.greenhopper.component.bulkedit.JiraEditDetails;
import com.atlassian.webdriver.greenhopper.component.bulkedit.JiraEditDetailsConfirm;
import com.atlassian.webdriver.greenhopper.component.navigator.JiraIssueNavigatorToolsMenu;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("test-data.zip")
public class BulkEditEpicTest extends AbstractGreenHopperWebTest
{
    private JiraIssueNavigatorToolsMenu toolsMenu;
    private BulkEdit bulkEdit;
    private ChooseOperation chooseOperation;
	private JiraEditDetails jiraEditDetails;
	private JiraEditDetailsConfirm jiraEditDetailsConfirm;
    /**
     * Label used to find the changed field's row on the confirmation page.
     */
    private final String EPIC_LINK_FIELD = "Epic Link";

    private void gotoSearchPage()
    {
        // The JQL keeps only issues with no epic link that are neither epics, closed nor
        // sub-tasks, so the bulk edit only touches issues that can take a new epic link.
        String searchString = "";
        searchString += "\"Epic Link\" = null and issuetype != Epic ";
        searchString += "and status != closed AND issuetype not in subTaskIssueTypes()";
        navigator.gotoSearchPage(searchString);
    }

    private void startBulkChange()
    {
        toolsMenu = navigator.bind(JiraIssueNavigatorToolsMenu.class);
        toolsMenu.open();
        // The bulk edit page returned here is what selectIssuesAndAdvance works on, so
        // startBulkChange must run first.
        bulkEdit = toolsMenu.bulkChange();
    }

    private void selectIssuesAndAdvance()
    {
        bulkEdit.selectAllIssues();
        // Selecting all issues before advancing is what puts every search result into the edit.
        chooseOperation = bulkEdit.chooseOperation();

    }

	private void changeEpicLinkAndAdvance(String epicKey)
	{
		jiraEditDetails = navigator.bind(JiraEditDetails.class);
		// The same number goes to the checkbox and to the value call, so both act on one field;
		// ticking the checkbox is what includes the field in the edit.
		jiraEditDetails.selectCheckBox(10420L);
		jiraEditDetails.selectValue(10420L, epicKey);
		jiraEditDetailsConfirm = jiraEditDetails.confirmOperation();
	}

	@Test
	public void testNonBlankEpicLink()
	{
		gotoSearchPage();
		startBulkChange();
		selectIssuesAndAdvance();
		chooseOperation.editIssues();
		// The expected text on the confirmation page differs from the key FULL-14 that was
		// entered.
		changeEpicLinkAndAdvance("FULL-14");
		Assert.assertThat("The newly updated Epic Link value should be shown here, " +
		               "and if the new value is blank there" +
		               "should be no null pointer exception",
		           jiraEditDetailsConfirm.updatedFieldIsCorrect(EPIC_LINK_FIELD, "Big Ass Epic"),
		           CoreMatchers.is(true));
	}

	@Test
	public void testBlankEpicLink()
	{
		gotoSearchPage();
		startBulkChange();
		selectIssuesAndAdvance();
		chooseOperation.editIssues();
		// An empty key is entered, and the confirmation page is expected to show an empty value
		// for the field.
		changeEpicLinkAndAdvance("");
		Assert.assertThat("The newly updated Epic Link value should be shown here, " +
                                   "and if the new value is blank there" +
                                   "should be no null pointer exception",
		           jiraEditDetailsConfirm.updatedFieldIsCorrect(EPIC_LINK_FIELD,""),
		           CoreMatchers.is(true));
	}
}
