package it.com.tormevex.greenhopper.rapid.board.print;

import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.function.Supplier;

import org.junit.Assert;

/**
 * Base of the card printing tests: printing from a board prints every card of the view, whatever
 * issue is selected.
 */
public abstract class AbstractCardPrintingTest extends AbstractGreenHopperWebTest
{
    /**
     * Selects an issue (through the given action, which opens its context menu), closes the menu,
     * prints from the board's view actions and checks the number of printed cards.
     */
    protected void printOnAView(RapidBoardPage board, int expectedCardCount, Supplier<IssueContextMenu> selectIssue)
    {
        // Escape closes the context menu before the view actions are used. The selected issue
        // stays selected, yet all expectedCardCount cards must still print.
        selectIssue.get().cancelByEscape();
        board.getViewActions().onPritingPage(page -> Assert.assertEquals("printed cards", expectedCardCount, page.getCardCount()));
    }
}
