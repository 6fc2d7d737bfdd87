/*
 * Browser test that checks which board tool buttons appear as the rapid board switches among
 * report, plan and work modes. prepare opens the scrum board in work mode and binds the page
 * object that the single test then drives through each mode. After each switch, the test compares
 * the button names with an exact, ordered list using a local matcher.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Arrays;
import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Assert;
import org.junit.Test;

@RestoreOnce("active-sprint-data.zip")
public final class PluggableBoardToolsTest extends AbstractGreenHopperWebTest {
    private RapidBoardPage board;

    @Override
    public void prepare() {
        super.prepare();
        prepareWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.name, ActiveSprintDataSet.RapidViews.SCRUM.id);
        board = navigator.bind(RapidBoardPage.class);
    }

    @Test
    public void boardToolsAreRenderedOnEachModeChange() {
        board.getBoardToolButtons();
        board.getReportMode();
        // In report mode two sections are expected, in exactly this order.
        Assert.assertThat(board.getBoardToolButtons().getButtonNames(), containsSections("Strange sections", "Board"));

        board.getScrumPlanMode();
        Assert.assertThat(board.getBoardToolButtons().getButtonNames(), containsSections("Board"));

        board.getWorkMode();
        Assert.assertThat(board.getBoardToolButtons().getButtonNames(), containsSections("Custom tools", "Board"));
    }

    /**
     * matchesSafely relies on List.equals, so the names must match in value, order and count
     * despite the "contains" wording: ["Board", "Custom tools"] or an extra button fails the
     * work-mode check.
     */
    private static Matcher<? super List<String>> containsSections(final String... sectionNames) {
        return new TypeSafeMatcher<List<String>>() {
            @Override
            protected boolean matchesSafely(final List<String> buttonNames) {
                return buttonNames.equals(Arrays.asList(sectionNames));
            }

            @Override
            public void describeTo(final Description description) {
                // This text goes into the assertion failure message, for example "Buttons named:
                // [Board]".
                description.appendText("Buttons named: " + Arrays.toString(sectionNames));
            }
        };
    }
}
