/*
 * A browser test that creates an epic over REST, links the first unresolved backlog issue to it,
 * and then clears that issue's epic link inline in the detail view. The epic's issue count in the
 * plan mode epic panel is expected to drop from one to zero. The plan mode page and the selected
 * issue are shared fields, filled by initialisePlanMode, which must run before they are read.
 */
package it.com.tormevex.greenhopper.rapid.board.work.detailview.editable;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.details.EpicPicker;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Epic;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.EpicPanel;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import javax.inject.Inject;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class EpicFieldInlineEditingTest extends BaseEditableDetailsViewWebTest {

    @Inject
    private ClientUtils clientUtils;

    /**
     * These fields stay null until initialisePlanMode runs, and are replaced each time it runs
     * again.
     */
    ScrumPlanModePage scrumPlanModePage;
    BacklogIssue issue;

    /**
     * The method loads the board, selects the first unresolved backlog issue so the detail view
     * opens for it, and keeps the plan mode page and that issue.
     */
    private void initialisePlanMode() {
        RapidBoardPage rapidBoard = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);

        //Select the first unresolved issue in the backlog
        rapidBoard.getScrumPlanMode().getBacklog().getFirstUnresolvedIssue().select();
        scrumPlanModePage = rapidBoard.getScrumPlanMode();
        issue = scrumPlanModePage.getBacklog().getFirstUnresolvedIssue();
    }

    @Test
    public void rapidBoardUpdateAfterInlineEditEpic() {
        final String epicName = "An epic";

        //Create an Epic to add to the issue
        final IssueCreateResponse issueCreateResponse = clientUtils.createEpic("PRO", epicName, ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID, epicName);

        // The board is loaded first so that the issue key can be read for linking.
        initialisePlanMode();

        clientUtils.addIssueToEpic(issue.getKey(), ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID, issueCreateResponse.key());

        // The board is reloaded after linking so that the epic panel and the detail view show the
        // new epic link.
        initialisePlanMode();

        //Expand the Epics Panel
        scrumPlanModePage.getEpicsPanel().toggleEpicColumn();

        //Get the just created Epic
        EpicPanel epicPanel = scrumPlanModePage.getEpicsPanel();
        // The epic is expanded so its issue count can be read.
        Epic epic = epicPanel.getEpicByKey(issueCreateResponse.key());
        epic.expand();

        //Get the issues Epic field so we can inline edit it
        EditableDetailsView editableDetailsView = (EditableDetailsView) scrumPlanModePage.getDetailsView();
        DetailsSection detailsSection = editableDetailsView.getDetailsSection();
        // The epic link field id is the numeric id from the dataset prefixed with "customfield_".
        EpicPicker epicPicker = detailsSection.getEpicPicker("customfield_" + ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID.toString());

        // Exactly one issue, the one just linked, is expected under the epic before the edit.
        MatcherAssert.assertThat("Number of issues for the epic in the panel is initially one", epic.getIssueCount(), Matchers.is(1));

        // Clearing the field and submitting with Return removes the epic link.
        epicPicker.startInlineEdit().clearAndSubmitByReturn().waitForSuccess();

        //Check the Number of Issues in the Epic has decreased
        epic = epicPanel.getEpicByKey(issueCreateResponse.key());
        // The epic is looked up again from the panel before counting, so the count comes from the
        // updated panel.
        MatcherAssert.assertThat("Number of issues for the epic in the panel has decreased", epic.getIssueCount(), Matchers.is(0));
    }
}
