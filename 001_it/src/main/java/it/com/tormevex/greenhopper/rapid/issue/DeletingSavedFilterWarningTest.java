/*
 * Checks that deleting a saved filter warns about the boards that use it, and runs only against
 * Jira 7.1 or later. Before each test a new filter is created through the backdoor and its id is
 * kept. One test attaches two scrum boards to that filter and expects the delete dialog's warning
 * to report a count of 2. The other attaches none and expects no warning. Both open the dialog
 * from the manage-filters page.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.RunWithJiraVersion;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.dialogs.JiraDialog;
import com.atlassian.jira.pageobjects.pages.ManageFiltersPage;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

@RunWithJiraVersion(minVersion = "7.1")
@Restore("test-data.zip")
public class DeletingSavedFilterWarningTest extends AbstractGreenHopperWebTest
{
    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    private PageBinder pageBinder;

    /**
     * Id of the filter created in setUp, held as a string; it is passed to the board client as is
     * and converted to Long for the filters page.
     */
    private String filterId;

    @Before
    public void setUp() throws Exception
    {
        // Creates the filter with an empty query string; the returned id is what both boards and
        // the delete dialog refer to.
        filterId = jira.backdoor().filters().createFilter("", "filterName", true);
    }

    @Test
    public void testShowsCorrectBoardCountWhenBoardsAreUsingFilter() throws Exception
    {
        // Two boards on the same filter, so the expected warning count is exactly "2".
        rapidViewClient.createBoardWithFilterId("boardName1", "scrum", filterId, "admin");
        rapidViewClient.createBoardWithFilterId("boardName2", "scrum", filterId, "admin");
        JiraDialog deleteDialog = openDeleteFilterDialog();
        PageElement filterDeleteBoardWarning = getBoardWarningMessage(deleteDialog);
        // The count comes from the data-board-count attribute, not the visible text, so changes to
        // the wording don't affect this check.
        Assert.assertThat(filterDeleteBoardWarning.getAttribute("data-board-count"), Is.is("2"));
    }

    @Test
    public void testNoBoardRelatedWarningIsShownWhenNoBoardsAreUsingFilter() throws Exception
    {
        JiraDialog deleteDialog = openDeleteFilterDialog();
        assertNoBoardWarningMessage(deleteDialog);
    }

    /**
     * Waits for the warning to become visible before returning it, so its attribute is not read
     * while the dialog is still loading.
     */
    private PageElement getBoardWarningMessage(JiraDialog deleteDialog)
    {
        PageElement filterDeleteBoardWarning = deleteDialog.find(By.cssSelector("p[data-board-count]"));
        Poller.waitUntilTrue(filterDeleteBoardWarning.timed().isVisible());
        return filterDeleteBoardWarning;
    }

    private void assertNoBoardWarningMessage(JiraDialog deleteDialog)
    {
        PageElement filterDeleteBoardWarning = deleteDialog.find(By.cssSelector("p[data-board-count]"));
        // Passes only once the warning paragraph is not visible, which is the expected state when
        // no board uses the filter.
        Poller.waitUntilFalse(filterDeleteBoardWarning.timed().isVisible());
    }

    private JiraDialog openDeleteFilterDialog()
    {
        final ManageFiltersPage manageFiltersPage = pageBinder.navigateToAndBind(ManageFiltersPage.class);
        // The filter id is converted to Long to choose the delete operation for that filter row;
        // the dialog this opens is returned for the checks.
        return manageFiltersPage.selectFilterOperation(Long.valueOf(filterId), ManageFiltersPage.Operation.DELETE);
    }
}
