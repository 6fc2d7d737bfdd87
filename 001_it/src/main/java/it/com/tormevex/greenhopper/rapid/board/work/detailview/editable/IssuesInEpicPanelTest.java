/*
 * Browser tests for the "Issues in epic" panel of an issue's editable details view on a Scrum
 * board, covering which issue types show it, its empty placeholder, paging of rows, and the
 * create, edit, delete and navigation actions on each row. Epic FULL-5 receives six issues once
 * per class through the REST client, while FULL-14 is used as the epic with no issues. Before each
 * test a fresh work mode for the Scrum rapid view is prepared and stored in the shared static
 * field, and every test opens a details view from it and scrolls to the panel section. Row checks
 * go through one helper that compares key, summary, status and the presence of both row icons.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.functest.greenhopper.rest.internal.client.EpicClient;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.IssuesInEpicSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.jira.DeleteDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickEditDialog;
import com.atlassian.webdriver.greenhopper.page.GhViewIssuePage;
import com.atlassian.webdriver.greenhopper.util.EnableFeatureFlag;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RestoreOnce ("test-data.zip")
public final class IssuesInEpicPanelTest extends AbstractGreenHopperWebTest
{
    // Number of rows the panel shows before "show more" is clicked; tests on FULL-5 expect exactly
    // this many on first render.
    private final int DEFAULT_ISSUES_RENDER_COUNT = 5;
    // Set in the class setup to the number of issues linked there, so it must change whenever a
    // link is added or removed.
    private static int ADDED_ISSUES_IN_EPIC;
    // Static but reassigned before every test, so each test works on a work mode prepared just for
    // it.
    private static WorkMode workMode;

    @Inject
    protected PageElementFinder elementFinder;
    
    @Inject
    private PageBinder pageBinder;

    @BeforeClass
    public static void setupData()
    {
        // Runs once before any test, so the six links below exist for every test that opens
        // FULL-5.
        EpicClient epicClient = new EpicClient(getEnvironmentData());
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-9");
        epicClient.addIssuesToEpic("FULL-5", true, false, "SCRUM-1");
        epicClient.addIssuesToEpic("FULL-5", true, false, "SCRUM-3");
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-1");
        epicClient.addIssuesToEpic("FULL-5", true, false, "FULL-2");
        epicClient.addIssuesToEpic("FULL-5", true, false, "SCRUM-2");
        // Six links above against a render count of five leave one row hidden, which is what the
        // show-more test relies on.
        ADDED_ISSUES_IN_EPIC = 6;
    }

    @Before
    public void setup()
    {
        workMode = prepareWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
    }

    @Test
    public void shouldNotRenderIssuesInEpic_When_IssueIsStory()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-1");
        detailsView.goToIssuesInEpicSection();

        // Waiting for the details content first keeps the later absence check from passing only
        // because the view has not rendered yet; isPresent answers at once and does not poll.
        waitUntilTrue("Story Issue Details View is rendered", elementFinder.find(By.id("js-detail-nav-content")).timed().isVisible());

        assertFalse("Issues in Epic panel is not rendered for Story",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
    }

    @Test
    public void shouldNotRenderIssuesInEpic_When_IssueIsBug()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-3");
        detailsView.goToIssuesInEpicSection();

        waitUntilTrue("Bug Issue Details View is rendered", elementFinder.find(By.id("js-detail-nav-content")).timed().isVisible());

        assertFalse("Issues in Epic panel is not rendered for Bug",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
    }

    @Test
    public void shouldNotRenderIssuesInEpic_When_IssueIsSubtask()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-6");
        detailsView.goToIssuesInEpicSection();

        waitUntilTrue("Subtask Issue Details View is rendered", elementFinder.find(By.id("js-detail-nav-content")).timed().isVisible());

        assertFalse("Issues in Epic panel is not rendered for Sub-task",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
    }

    @Test
    public void shouldNotRenderIssuesInEpic_When_IssueIsImprovement()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-6");
        detailsView.goToIssuesInEpicSection();

        waitUntilTrue("Improvement Issue Details View is rendered", elementFinder.find(By.id("js-detail-nav-content")).timed().isVisible());

        assertFalse("Issues in Epic panel is not rendered for Improvement",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
    }

    @Test
    public void shouldRenderPlaceholder_When_EpicHasNoIssues()
    {
        // FULL-14 has no linked issues at the start, so the panel shows its placeholder text and
        // the large create button instead of the add icon.
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-14");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        assertEquals("Issues in epic", issuesInEpicSection.getHeadingText());
        assertEquals("There are no issues.", issuesInEpicSection.getContentText());
        assertEquals("Create issue in epic", issuesInEpicSection.getCreateButtonLabel());

        waitUntilTrue("Create issue in epic button is visible", issuesInEpicSection.isCreateIssueInEpicButtonVisible());
        // The add icon and the show-more button are expected only when the epic already has rows.
        waitUntilFalse("Add icon button is not visible", issuesInEpicSection.isAddIconButtonVisible());
        waitUntilFalse("Show more issues button is not visible", issuesInEpicSection.isShowMoreIssuesButtonVisible());
    }

    @Test
    public void shouldOpenCreateIssueInEpicDialog_When_ClickedOnCreateIssueInEpicButton()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-14");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        QuickCreateIssueDialog createIssueDialog = issuesInEpicSection.clickCreateIssueInEpicButton();
        waitUntilTrue("Create issue in epic dialog is opened", createIssueDialog.isOpen());
        // containsString is used because the dialog title may carry more text around the "Create
        // issue in epic : FULL-14" part.
        assertThat("Dialog has correct title", createIssueDialog.getTitle(),
                containsString(String.format("Create issue in epic : %s", "FULL-14")));
    }

    @Test
    public void shouldRenderIssuesInEpic_When_EpicHasIssues()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        // Six issues are linked but only five rows are expected, since the panel caps the first
        // render at the default count.
        assertThat("Five issues are present in Issues in Epic panel",
                issuesInEpicSection.getIssuesInEpic().size(),
                is(DEFAULT_ISSUES_RENDER_COUNT));


        waitUntilTrue("Add icon button is visible", issuesInEpicSection.isAddIconButtonVisible());
        waitUntilFalse("Create issue in epic button is not visible", issuesInEpicSection.isCreateIssueInEpicButtonVisible());

        IssuesInEpicSection.IssueInEpic firstIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(0);
        IssuesInEpicSection.IssueInEpic secondIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(1);
        IssuesInEpicSection.IssueInEpic thirdIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(2);
        IssuesInEpicSection.IssueInEpic fourthIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(3);
        IssuesInEpicSection.IssueInEpic fifthIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(4);

        // The expected order FULL-1, FULL-2, FULL-9, SCRUM-1, SCRUM-2 differs from the order the
        // links were added in setupData, so this test depends on the order the panel itself
        // applies, not on insertion order.
        verifyIssueInEpicRow(firstIssueInEpic, "FULL-1", "First story", "OPEN");
        verifyIssueInEpicRow(secondIssueInEpic, "FULL-2", "Second story", "OPEN");
        verifyIssueInEpicRow(thirdIssueInEpic, "FULL-9", "Another one of these bugs! Go away!", "IN PROGRESS");
        verifyIssueInEpicRow(fourthIssueInEpic, "SCRUM-1", "Implement backlogs for the Rapid Board", "OPEN");
        verifyIssueInEpicRow(fifthIssueInEpic, "SCRUM-2", "Stop busting the columns!", "OPEN");
    }

    @Test
    public void shouldRenderAllIssues_When_ShowMoreButtonIsClicked()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        assertThat("Five issues are present in Issues in Epic panel",
                issuesInEpicSection.getIssuesInEpic().size(),
                is(DEFAULT_ISSUES_RENDER_COUNT));

        // The label counts the hidden rows: 6 linked minus 5 shown gives "Show 1 more issue".
        assertEquals("Show more issues button label has correct label", "Show 1 more issue", issuesInEpicSection.getShowMoreIssuesButtonLabel());
        
        issuesInEpicSection.clickShowMoreIssuesButton();

        // After the click every linked issue is rendered, so the count must match the number
        // linked in setup rather than the default count.
        assertThat("Six issues are present in Issues in Epic panel",
                issuesInEpicSection.getIssuesInEpic().size(),
                is(ADDED_ISSUES_IN_EPIC));

        // With no hidden rows left the button disappears.
        waitUntilFalse("Show more issues button is not visible", issuesInEpicSection.isShowMoreIssuesButtonVisible());

        IssuesInEpicSection.IssueInEpic sixthIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(5);

        // SCRUM-3 is the row that was beyond the first five under the panel's ordering, so it only
        // appears after "show more".
        verifyIssueInEpicRow(sixthIssueInEpic, "SCRUM-3", "LOTS OF COMMENTS", "OPEN");
    }

    @Test
    public void shouldOpenCreateIssueInEpicDialog_When_ClickedOnAddButton()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        // On an epic that already has issues the add icon opens the same create dialog as the
        // placeholder button, with the epic key in its title.
        QuickCreateIssueDialog createIssueDialog = issuesInEpicSection.clickAddIconButton();
        waitUntilTrue("Create issue in epic dialog is opened", createIssueDialog.isOpen());
        assertThat("Dialog has correct title", createIssueDialog.getTitle(),
                containsString(String.format("Create issue in epic : %s", "FULL-5")));
    }

    @Test
    public void shouldOpenEditIssueDialog_When_ClickedOnEditButton()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        QuickEditDialog editIssueDialog = issuesInEpicSection.clickEditIconButton("FULL-1");
        waitUntilTrue("Edit issue dialog is opened", editIssueDialog.isOpen());
        assertEquals("Dialog has correct title", String.format("Edit Issue : %s", "FULL-1"),
                editIssueDialog.getTitle());
        // The first dialog is closed before the second edit icon is clicked, so each dialog's
        // title is checked on its own.
        editIssueDialog.cancel();

        QuickEditDialog anotherEditIssueDialog = issuesInEpicSection.clickEditIconButton("SCRUM-1");
        waitUntilTrue("Edit issue dialog for another issue is opened", anotherEditIssueDialog.isOpen());
        assertEquals("Dialog has correct title", String.format("Edit Issue : %s", "SCRUM-1"),
                anotherEditIssueDialog.getTitle());
    }

    @Test
    public void shouldOpenDeleteDialog_When_ClickedOnDeleteButton()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        // Only the dialog's opening and title are checked; cancel keeps FULL-9 linked, so the row
        // counts other tests expect for FULL-5 stay intact.
        DeleteDialog deleteDialog = issuesInEpicSection.clickDeleteIconButton("FULL-9");
        waitUntilTrue("Delete issue dialog is opened", deleteDialog.isOpen());
        assertEquals("Dialog has correct title", String.format("Delete Issue: %s", "FULL-9"),
                deleteDialog.getTitle());
        deleteDialog.cancel();

        DeleteDialog anotherDeleteDialog = issuesInEpicSection.clickDeleteIconButton("FULL-1");
        waitUntilTrue("Delete issue dialog for another issue is opened", anotherDeleteDialog.isOpen());
        assertEquals("Dialog has correct title", String.format("Delete Issue: %s", "FULL-1"),
                anotherDeleteDialog.getTitle());
    }

    @Test
    public void shouldNavigateToIssueView_When_ClickedOnIssueKey()
    {
        EditableDetailsView detailsView = workMode.getDetailsView("FULL-5");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        issuesInEpicSection.clickIssueKey("FULL-1");
        // Binding the view-issue page object to FULL-1 lets the test wait until the browser has
        // actually arrived on that issue's page.
        GhViewIssuePage issuePage = pageBinder.bind(GhViewIssuePage.class, "FULL-1");
        waitUntilTrue("Issue View page is opened", issuePage.getViewIssuePage().isAt());
        // The expected URL is a path relative to the instance.
        assertEquals("Issue View page has correct URL", "/browse/FULL-1", issuePage.getUrl());
    }

    @Test
    public void shouldCreateAndDeleteIssueInEpic_When_UsedCreateAndDeleteButtons()
    {
        // Creates and then deletes an issue under FULL-14, so the epic is empty again when the
        // test ends; JUnit fixes no order among tests, and the placeholder tests expect FULL-14 to
        // have no issues.
        final String newIssueName = "My new issue";

        EditableDetailsView detailsView = workMode.getDetailsView("FULL-14");
        IssuesInEpicSection issuesInEpicSection = detailsView.goToIssuesInEpicSection();

        QuickCreateIssueDialog createIssueDialog = issuesInEpicSection.clickCreateIssueInEpicButton();
        createIssueDialog.setSummary(newIssueName);
        // The created issue gets the Bug type.
        createIssueDialog.setIssueType("Bug");

        createIssueDialog.submit();
        // Waits for the panel to refresh after the dialog submits before any row is read.
        waitUntilTrue(issuesInEpicSection.isAnyIssueInEpicVisible());

        IssuesInEpicSection.IssueInEpic firstIssueInEpic = issuesInEpicSection.getIssuesInEpic().get(0);
        // The new issue's key is not known in advance, so the key is compared with itself and only
        // summary, status and the icons are really checked.
        verifyIssueInEpicRow(firstIssueInEpic, firstIssueInEpic.getIssueKey(), newIssueName, "OPEN");

        DeleteDialog deleteDialog = issuesInEpicSection.clickDeleteIconButton(firstIssueInEpic.getIssueKey());
        deleteDialog.submit();
        // Waits until the deleted row has gone before checking that the placeholder text is back.
        waitUntilFalse(issuesInEpicSection.isAnyIssueInEpicVisible());

        assertEquals("There are no issues.", issuesInEpicSection.getContentText());
    }
    
    @Test
    @EnableFeatureFlag("com.atlassian.jira.agile.darkfeature.issues.in.epic.details.view.disabled")
    public void shouldNotRenderIssuesInEpic_When_FeatureFlagIsDisabled()
    {
        EditableDetailsView emptyEpicDetailsView = workMode.getDetailsView("FULL-14");
        emptyEpicDetailsView.goToIssuesInEpicSection();

        // No wait precedes this check, so it asserts absence right after scrolling to the section.
        assertFalse("Issues in Epic panel is not rendered for empty Epic",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
        
        EditableDetailsView epicWithIssuesDetailsView = workMode.getDetailsView("FULL-5");
        epicWithIssuesDetailsView.goToIssuesInEpicSection();

        assertFalse("Issues in Epic panel is not rendered for Epic with issues",
                elementFinder.find(By.id("issues-in-epic")).isPresent());
    }

    // Shared row check for the panel tests; icon visibility is read once with assertTrue rather
    // than polled, so callers must have waited for the rows to render first.
    private void verifyIssueInEpicRow(IssuesInEpicSection.IssueInEpic issueInEpic, String expectedKey, String expectedSummary, String expectedStatus)
    {
        assertEquals("Issue in epic has correct key", expectedKey, issueInEpic.getIssueKey());
        assertEquals("Issue in epic has correct summary", expectedSummary, issueInEpic.getIssueSummary());
        // Status is compared with the label as shown, for example "IN PROGRESS" in capitals.
        assertEquals("Issue in epic has correct status", expectedStatus, issueInEpic.getStatusLabel());
        assertTrue("Edit icon is present for issue in epic", issueInEpic.isEditIconButtonVisible());
        assertTrue("Delete icon is present for issue in epic", issueInEpic.isDeleteIconButtonVisible());
    }

}
