/*
 * Configures the detail view through the board configuration UI rather than REST. It removes every
 * field from the issue detail view pane of the SCRUM board, then adds priority to the general
 * table, created to the dates table and assignee to the people table. It then opens the first
 * unresolved backlog issue and checks that each section shows exactly the field added to it. The
 * configuration is done before getDetailsView navigates to the board, so the view loads with the
 * new field list.
 */
package it.com.tormevex.greenhopper.rapid.board.plan.detailview;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DatesSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.DetailsSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.PeopleSection;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigurationTabs;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.IssueDetailViewPane;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;

import it.com.tormevex.greenhopper.rapid.board.work.detailview.editable.BaseEditableDetailsViewWebTest;

import org.hamcrest.MatcherAssert;
import org.hamcrest.collection.IsCollectionWithSize;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class IssueDetailViewFieldConfigureTest extends BaseEditableDetailsViewWebTest
{
    /**
     * Board whose details view is opened; the configuration helper passes the same SCRUM id
     * directly.
     */
    private static final Long BOARD_ID = ActiveSprintDataSet.RapidViews.SCRUM.id;

    @Test
    public void fieldsAddedInConfigurationMustDisplayedOnDetailView()
    {
        // Starting from an empty configuration lets the size-one checks below prove that no other
        // field is shown.
        final IssueDetailViewPane issueDetailViewPane = removeAllFieldsInIssueDetailViewConfiguration();

        issueDetailViewPane.addFieldsTable(IssueDetailViewPane.DetailViewFieldTableId.GENERAL_FIELDS, new String[]{"priority"});
        issueDetailViewPane.addFieldsTable(IssueDetailViewPane.DetailViewFieldTableId.DATE_FIELDS, new String[]{"created"});
        issueDetailViewPane.addFieldsTable(IssueDetailViewPane.DetailViewFieldTableId.PEOPLE_FIELDS, new String[]{"assignee"});

        EditableDetailsView detailsView = getDetailsView();

        final DetailsSection detailsSection = detailsView.goToDetailsSection();
        final DatesSection datesSection = detailsSection.getDatesSection();
        final PeopleSection peopleSection = detailsSection.getPeopleSection();

        // Each picker or date element must be found in its section for the added field to count as
        // displayed.
        Assert.assertNotNull("Expect the Priority field to be displayed", detailsSection.getPriorityPicker());
        Assert.assertNotNull("Expect the Assignee field to be displayed", peopleSection.getAssigneePicker());
        Assert.assertNotNull("Expect the Creation Date field displayed", datesSection.getCreationDate());

        // One element per section: the field added to that table and nothing left over from the
        // data set.
        MatcherAssert.assertThat(detailsSection.getAllFieldElements(), IsCollectionWithSize.hasSize(1));
        MatcherAssert.assertThat(datesSection.getAllFieldElements(), IsCollectionWithSize.hasSize(1));
        MatcherAssert.assertThat(peopleSection.getAllFieldElements(), IsCollectionWithSize.hasSize(1));
    }

    /**
     * This class extends BaseEditableDetailsViewWebTest directly, not
     * AbstractIssueDetailsFieldViewTest. So this helper navigates to the board itself on each
     * call, then selects the first unresolved issue and waits for the panel.
     */
    private EditableDetailsView getDetailsView()
    {
        RapidBoardPage rapidBoard = navigator.gotoRapidBoard(BOARD_ID);
        rapidBoard.getScrumPlanMode().getBacklog().getFirstUnresolvedIssue().select();

        EditableDetailsView detailsView = rapidBoard.getScrumPlanMode().getDetailsView();
        detailsView.waitUntilVisible();
        return detailsView;
    }

    /**
     * Opens the board configuration page, switches to the issue detail view tab and clears it. It
     * returns the pane so the caller can add fields on the same page without reloading.
     */
    private IssueDetailViewPane removeAllFieldsInIssueDetailViewConfiguration()
    {
        navigator.gotoConfigureBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        RapidViewConfigurationPage boardConfigPage = navigator.bind(RapidViewConfigurationPage.class);

        final ConfigurationTabs tabs = boardConfigPage.getTabs();
        final IssueDetailViewPane issueDetailViewPane = tabs.getIssueDetailViewPane();

        issueDetailViewPane.removeAllFields();

        return issueDetailViewPane;
    }

}
