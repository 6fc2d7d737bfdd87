/*
 * Browser test that versions added from the fix-version and affects-version fields of the editable
 * details view, in the scrum board's plan mode, also appear in the versions panel and on the
 * backlog card. One version is first created through the panel's dialog. initialisePlanMode then
 * selects the first unresolved backlog issue and stores the page and that issue in fields.
 * addToVersionFieldAndAssert reads both fields, so it must only run after initialisePlanMode.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.VersionMultiSelect;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Version;
import com.atlassian.webdriver.greenhopper.dialog.CreateVersionDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

@RestoreOnce ("active-sprint-data.zip")
public class VersionFieldInlineEditingTest extends BaseEditableDetailsViewWebTest
{
    // Both fields are set only in initialisePlanMode and are read by addToVersionFieldAndAssert.
    ScrumPlanModePage scrumPlanModePage;
    BacklogIssue issue;

    private void initialisePlanMode()
    {
        RapidBoardPage rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        rapidBoard.getScrumPlanMode()
                .getBacklog()
                .getFirstUnresolvedIssue()
                .select();

        // Both are read again after the select, so they describe the page with the details view
        // open.
        scrumPlanModePage = rapidBoard.getScrumPlanMode();
        issue = scrumPlanModePage.getBacklog().getFirstUnresolvedIssue();
    }

    @Test
    public void rapidBoardUpdateAfterInlineEditVersionCreation()
    {
        createNewVersion("1.0");

        initialisePlanMode();

        EditableDetailsView editableDetailsView = scrumPlanModePage.getDetailsView();
        VersionMultiSelect fixedVersionField = editableDetailsView.getDetailsSection().getFixedVersionField();
        VersionMultiSelect affectedVersionField = editableDetailsView.getDetailsSection().getAffectedVersionField();

        fixedVersionField.assertInlineEditable();
        affectedVersionField.assertInlineEditable();
        scrumPlanModePage.getVersionsPanel().expand();

        // Panel counts are cumulative: 1.0 from createNewVersion plus 2.0 gives 2, 3.0 gives 3 and
        // 4.0 gives 4. The card label is the version name while the issue has one fix version and
        // becomes "2 Versions" once 3.0 is added. The test expects adding 4.0 to the affects field
        // to leave the label at "2 Versions".
        addToVersionFieldAndAssert(fixedVersionField, "2.0", "2.0", 2, "2.0");
        addToVersionFieldAndAssert(fixedVersionField, "3.0", "2.0, 3.0", 3, "2 Versions");
        addToVersionFieldAndAssert(affectedVersionField, "4.0", "4.0", 4, "2 Versions");
    }

    private void addToVersionFieldAndAssert(VersionMultiSelect versionField, String newVersion,
            String newExpectedFieldValue,
            int newExpectedVersionCount, String expectedIssueVersionLabel)
    {
        // Typing a name that does not exist yet offers a suggestion. The poll waits for it to
        // appear before selectSuggestion picks it and Return submits.
        versionField.startInlineEdit().type(newVersion);
        Poller.waitUntilTrue("Expected suggestion presents", versionField.isSuggestionPresent());
        versionField.selectSuggestion().submitByReturn().waitForSuccess();

        MatcherAssert.assertThat("Expected new item added", versionField.getValue(), Matchers.is(newExpectedFieldValue));

        // The panel was expanded in the test, so its version list can be read here.
        final List<Version> versions = scrumPlanModePage.getVersionsPanel().getVersions();
        MatcherAssert.assertThat("Number of versions in the panel has increased", versions, Matchers.hasSize(newExpectedVersionCount));
        MatcherAssert.assertThat("New version has been added to versions panel", versions, Matchers.hasItem(Matchers.hasProperty("name", Matchers.equalTo(newVersion))));

        MatcherAssert.assertThat("Issue version label is updated", issue.getVersionLabel(), Matchers.is(expectedIssueVersionLabel));
    }

    private void createNewVersion(String version)
    {
        RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        rapidBoardPage.getScrumPlanMode().getVersionsPanel().expand();
        CreateVersionDialog createVersionDialog = rapidBoardPage.getScrumPlanMode().getVersionsPanel().openCreateVersionDialog();
        createVersionDialog.typeVersionName(version);
        createVersionDialog.clickCreateVersion();
        // Waits on the page before the test goes on to initialisePlanMode.
        rapidBoardPage.doWait();
    }

}
