/*
 * Checks card printing on the scrum board of a restored dataset: printing from plan view and from
 * work view, and choosing the card size on the printing page. Each print test counts the issues in
 * its view and passes that count to printOnAView. It also passes a callback that selects one issue
 * and opens its context menu. The size tests share the saved card size: testSwitchSize puts it
 * back to SMALL at the end. testSaveCardSizeOption expects SMALL on entry, sets LARGE, and checks
 * that LARGE is still selected when the printing page is opened again.
 */
package it.com.tormevex.greenhopper.rapid.board.print;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.page.CardPrintingPage;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public class CardPrintingScumBoardTest extends AbstractCardPrintingTest {
    @Test
    public void printOnPlanView() {
        final RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final ScrumPlanModePage planModePage = rapidBoardPage.getScrumPlanMode();
        final List<BacklogIssue> allIssues = planModePage.getIssues();
        // The count is the size of the backlog issue list, taken before printing and passed on as
        // the number of issues in the view.
        final int totalIssueInView = allIssues.size();

        // The lambda runs later, inside printOnAView. It selects the first backlog issue and opens
        // its context menu.
        printOnAView(rapidBoardPage, totalIssueInView, () -> allIssues.get(0).select().activateContextMenu());
    }

    @Test
    public void printOnWorkView() {
        final RapidBoardPage rapidBoardPage = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        final WorkMode workMode = rapidBoardPage.getWorkMode();
        // In work mode the count comes from the pool's total rather than from a list of issue
        // objects.
        final int totalIssueInView = workMode.getPool().getTotalIssueCount();

        printOnAView(rapidBoardPage, totalIssueInView,
                () -> workMode.getPool().getIssueByKey(ActiveSprintDataSet.SPRINT_ISSUES[0], true).select().activateContextMenu());
    }

    @Test
    public void testSwitchSize() {
        // onPritingPage runs the given lambda against the card printing page opened from the
        // board's view actions.
        navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id)
                .getViewActions()
                .onPritingPage(page -> {
                    page.switchSize(CardPrintingPage.CardSize.LARGE);
                    Assert.assertEquals(CardPrintingPage.CardSize.LARGE, page.getCurrentSize());

                    page.switchSize(CardPrintingPage.CardSize.MEDIUM);
                    Assert.assertEquals(CardPrintingPage.CardSize.MEDIUM, page.getCurrentSize());

                    // Put the saved size back to the default so later tests in this class start from SMALL.
                    page.switchSize(CardPrintingPage.CardSize.SMALL);
                });
    }

    @Test
    public void testSaveCardSizeOption() {
        final RapidBoardPage board = navigator.gotoRapidBoard(ActiveSprintDataSet.RapidViews.SCRUM.id);
        board.getViewActions()
                .onPritingPage(page -> {
                    // SMALL is expected on entry, which relies on nothing else having left a
                    // different saved size.
                    Assert.assertEquals(CardPrintingPage.CardSize.SMALL, page.getCurrentSize());
                    page.switchSize(CardPrintingPage.CardSize.LARGE);
                });

        // Opening the printing page a second time from the same board shows that LARGE was saved,
        // not just held by the page that was open.
        board.getViewActions()
                .onPritingPage(page -> Assert.assertEquals(CardPrintingPage.CardSize.LARGE, page.getCurrentSize()));
    }
}
