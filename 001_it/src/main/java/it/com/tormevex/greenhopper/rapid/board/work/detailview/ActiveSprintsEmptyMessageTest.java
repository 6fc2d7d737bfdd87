package it.com.tormevex.greenhopper.rapid.board.work.detailview;

import com.atlassian.greenhopper.dataset.ActiveSprintDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.NoActiveSprintsMessage;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.QuickFilter;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import org.junit.Test;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static java.lang.String.format;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

/**
 * Data is restored once for the class, so the quick filters stay selected for this test only
 * because the test itself clears them again at the end.
 */
@RestoreOnce("active-sprint-data.zip")
public class ActiveSprintsEmptyMessageTest extends AbstractGreenHopperWebTest
{
    /**
     * <p>Issues are currently filtered</p>
     * <p>If there are no issues to display due to some quick filter applied to the SW then the message:
     * "Issues are currently filtered" is displayed in this section to notify user about filtering.</p>
     */
    @Test
    public void clearAllFilterLinkShouldBeVisibleInCaseOfIssuesFiltered()
    {
        final WorkMode workMode = goToWorkMode(ActiveSprintDataSet.RapidViews.SCRUM.id);
        // apply filters from quick search
        List<QuickFilter> quickFilters = workMode.getWorkControls().getQuickFilters();
        // Each quick filter is selected, using ensureSelected so an already active filter is not
        // toggled off, until no issue in the sprint matches them all.
        for (QuickFilter quickFilter : quickFilters)
        {
            quickFilter.ensureSelected();
        }

        // The message is bound only after every filter is applied, because it appears only once
        // the filtered board is empty.
        NoActiveSprintsMessage noActiveSprintsMessage = navigator.bind(NoActiveSprintsMessage.class);
        assertThat(format("\"%s\" should be shown", "Issues are currently filtered"),
                noActiveSprintsMessage.getHeadingContent(),
                equalTo("Issues are currently filtered"));
        waitUntilTrue("\"Clear all filters\" link should be shown", noActiveSprintsMessage.isActionLinkAvailable());

        // The link is expected to deselect every quick filter at once, so the same list of filters
        // is checked afterwards.
        noActiveSprintsMessage.triggerClickOnActionLink();

        for (QuickFilter quickFilter : quickFilters)
        {
            // check if all filters are unselected
            assertThat(format("The filter \"%s\" should unselected", quickFilter.getName()), quickFilter.isSelected(), is(false));
        }
        // now we're able to see all the issues
        waitUntilFalse("Empty state message should NOT be visible", noActiveSprintsMessage.isEmptyStateMessageVisible());
    }
}
