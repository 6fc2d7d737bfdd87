/*
 * Base class for plan-mode detail view tests on the board a subclass names through getBoardId.
 * Before each test goToBoard opens that board. configureVisibleFields rewrites the board's detail
 * view field list over REST, first deleting every configured field and then adding the requested
 * ones. getDetailsView selects an issue in the scrum backlog of the page already open and waits
 * for its details panel to show.
 */
package it.com.tormevex.greenhopper.rapid.board.plan.detailview;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.DetailViewFieldConfigClient;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.EditableDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.Backlog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.rapid.board.work.detailview.editable.BaseEditableDetailsViewWebTest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;

public abstract class AbstractIssueDetailsFieldViewTest extends BaseEditableDetailsViewWebTest
{

    @Inject
    private DetailViewFieldConfigClient detailViewFieldConfigClient;

    @Before
    public void goToBoard() {
        navigator.gotoRapidBoard(getBoardId());
    }

    protected EditableDetailsView getDetailsView()
    {
        // A null key makes the overload select the first unresolved backlog issue.
        return getDetailsView(null);
    }

    /**
     * Binds to the page that is already open instead of navigating, so it relies on goToBoard
     * having loaded the board.
     */
    protected EditableDetailsView getDetailsView(String issueKey)
    {
        RapidBoardPage rapidBoard = navigator.bind(RapidBoardPage.class);

        Backlog backlog = rapidBoard.getScrumPlanMode().getBacklog();
        if (issueKey == null) {
            backlog.getFirstUnresolvedIssue().select();
        } else {
            backlog.getIssueByKey(issueKey).select();
        }

        EditableDetailsView detailsView = rapidBoard.getScrumPlanMode().getDetailsView();
        detailsView.waitUntilVisible();
        return detailsView;
    }

    protected abstract long getBoardId();

    /**
     * Ids the board does not offer as available are skipped without error. A duplicate id is added
     * only once, because it leaves the set after its first add: for [a, a], a is posted once. An
     * empty list leaves the detail view with no fields at all.
     */
    protected void configureVisibleFields(final List<String> fieldIds)
    {
        removeAllFieldsInIssueDetailView();

        final DetailViewFieldConfigClient.AvailableFieldsResponse availableFields =
                detailViewFieldConfigClient.getAvailableFields(getBoardId());

        Set<String> availableFieldIds = availableFields.fields.stream().map(field -> field.fieldId).collect(Collectors.toSet());

        // Add the fields in reverse order so that the order is sorted
        Lists.reverse(fieldIds).stream()
                .forEach((fieldId) -> {
                    if(availableFieldIds.contains(fieldId)) {
                        // assertOk fails the test at once if the server rejects an add, so later
                        // assertions never run against a partial field list.
                        ResponseStatusCodeMatcher.assertOk(detailViewFieldConfigClient.postAddField(getBoardId(), fieldId));
                        availableFieldIds.remove(fieldId);
                    }
                    // else No such field id in available fields
                });
    }

    /**
     * Makes one delete call per currently configured field id; with nothing configured it makes no
     * calls.
     */
    private void removeAllFieldsInIssueDetailView()
    {
        final DetailViewFieldConfigClient.ConfiguredFieldsResponse configuredFields =
                detailViewFieldConfigClient.getConfiguredFields(getBoardId());

        configuredFields.currentFields.stream().forEach((field) -> {
            detailViewFieldConfigClient.deleteField(getBoardId(), field.id);
        });
    }

}
