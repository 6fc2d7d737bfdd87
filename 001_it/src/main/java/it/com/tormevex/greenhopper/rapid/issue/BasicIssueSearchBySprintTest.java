/*
 * Drives the issue navigator's basic search from the browser to check filtering by sprint, using
 * data restored once for the whole class. prepare opens the search page with an empty query, and
 * setup picks the Sprint criterion, which leaves the sprint checklist open for each test. Each
 * test then ticks one or more sprint checkboxes, clicks Update, and either checks which issue
 * cards are shown or switches to advanced mode and compares the generated JQL. The issuesPage
 * field is set in prepare and used by the tests and helpers.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.page.JiraSearchIssuesPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce ("active-sprint-data.zip")
public class BasicIssueSearchBySprintTest extends AbstractGreenHopperWebTest
{
    // Bound in prepare before each test; switchToAdvanced and getJql are called on it after the
    // sprint selection has been applied.
    private JiraSearchIssuesPage issuesPage;
    // Expected advanced-mode JQL after only sprint 3 is ticked; it is compared exactly, so spacing
    // matters.
    private static final String JQL_FOR_SELECT_SINGLE_SPRINT = "Sprint = 3";
    // Expected JQL after sprints 1, 2 and 3 are ticked; it is compared ignoring whitespace.
    private static final String JQL_FOR_SELECT_MULTIPLE_SPRINTS = "Sprint in (1, 2, 3)";
    private static final String SPRINT_ONE_ID_STRING = "1";
    private static final String SPRINT_TWO_ID_STRING = "2";
    private static final String SPRINT_THREE_ID_STRING = "3";

    @Inject
    protected PageElementFinder elementFinder;

    @Override
    public void prepare()
    {
        super.prepare();
        // The empty string gives a search with no query, so the basic criteria bar starts without
        // a Sprint clause.
        issuesPage = navigator.gotoSearchPage("");
        // Must run after the page is bound, because setup reads the basic query element from
        // issuesPage.
        setup();
    }

    @Test
    public void testIssuesSelectionBySingleSprint()
    {
        setupSelectSingleSprint();
        String issueSelector = "li[data-key=\"PRO-12\"]";
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
        issueSelector = "li[data-key=\"PRO-7\"]";
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
    }

    @Test
    public void testConversiontoAdvancedForSingleSprint()
    {
        setupSelectSingleSprint();
        issuesPage.switchToAdvanced();
        Poller.waitUntilEquals(JQL_FOR_SELECT_SINGLE_SPRINT, issuesPage.getJql());
    }

    @Test
    public void testIssuesSelectionByMultipleSprints()
    {
        setupSelectMultipleSprints();
        // The list is waited for first, because PRO-7 would also be absent if the results had
        // simply not loaded.
        String issueList = "ol[class=\"issue-list\"]";
        //waiting for list of issues to separately verify if list loaded or PRO-7 was not found because of some other issue
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(issueList)).timed().isPresent());
        String issueSelector = "li[data-key=\"PRO-12\"]";
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
        issueSelector = "li[data-key=\"PRO-11\"]";
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
        issueSelector = "li[data-key=\"PRO-3\"]";
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
        issueSelector = "li[data-key=\"PRO-7\"]";
        // With sprints 1 to 3 selected, PRO-12, PRO-11 and PRO-3 must appear while PRO-7 stays
        // hidden.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector(issueSelector)).timed().isVisible());
    }

    @Test
    public void testConversiontoAdvancedForMultipleSprints()
    {
        setupSelectMultipleSprints();
        issuesPage.switchToAdvanced();

        PageElement searchInput = elementFinder.find(By.className("search-entry"));
        // The value is read straight from the search-entry field, and whitespace is ignored
        // because the generated JQL may space the list differently.
        Assert.assertThat("JQL doesn't match", searchInput.getValue(), Matchers.equalToIgnoringWhiteSpace(JQL_FOR_SELECT_MULTIPLE_SPRINTS));
    }

    // Steps run in order and wait between them: open add-criteria, wait for the filter input, type
    // "Sprint" to narrow the list, then wait for the multi-select and click the Sprint entry's
    // input.
    private void setup()
    {
        PageElement addCriteriaButton;
        PageElement basicQuery = issuesPage.getBasicQuery();
        addCriteriaButton = basicQuery.find(By.className("add-criteria"));
        Poller.waitUntilTrue(addCriteriaButton.timed().isVisible());
        addCriteriaButton.click();

        String criteriaSelector = "label[data-descriptor-title='Sprint'] input";
        PageElement criteriaInput = elementFinder.find(By.id("criteria-input"));
        Poller.waitUntilTrue(criteriaInput.timed().isPresent());
        criteriaInput.type("Sprint");

        PageElement criteriaMultiSelect = elementFinder.find(By.id("criteria-multi-select"));
        Poller.waitUntilTrue(criteriaMultiSelect.timed().isPresent());
        // Clicking the Sprint criterion opens the sprint checklist that assertSprintDropDownOpened
        // waits for.
        criteriaMultiSelect.find(By.cssSelector(criteriaSelector)).click();
    }

    // Relies on setup having opened the Sprint dropdown; Update is clicked only after the checkbox
    // is ticked.
    private void setupSelectSingleSprint()
    {
        assertSprintDropDownOpened();
        selectSprint(SPRINT_THREE_ID_STRING);
        updateDropdown();
    }

    private void setupSelectMultipleSprints()
    {
        assertSprintDropDownOpened();
        selectSprint(SPRINT_ONE_ID_STRING);
        selectSprint(SPRINT_TWO_ID_STRING);
        selectSprint(SPRINT_THREE_ID_STRING);
        updateDropdown();
    }

    private void assertSprintDropDownOpened()
    {
        Poller.waitUntilTrue(elementFinder.find(By.id("searcher-sprintId-suggestions")).timed().isVisible());
    }

    // Checks every checklist item for an input whose value is the sprint id and clicks the first
    // one found.
    private void selectSprint(String sprintId)
    {
        List<PageElement> checkListItems = elementFinder.findAll(By.className("check-list-item"));
        for (PageElement checkListItem : checkListItems)
        {
            String label = "input[value='" + sprintId + "']";
            PageElement checkbox = checkListItem.find(By.cssSelector(label));
            if (checkbox.isPresent())
            {
                checkbox.click();
                // Stops after one click, because a second match would be clicked again and toggle
                // the same sprint back off; if no item matches, nothing is clicked and no error is
                // raised.
                break;
            }
        }
    }

    private void updateDropdown()
    {
        PageElement issueFilter = elementFinder.find(By.id("issue-filter"));
        String updateSelector = "input[value='Update']";
        PageElement update = issueFilter.find(By.cssSelector(updateSelector));
        // Update is clicked only when it is present, so a missing button leaves the selection
        // unapplied without failing here.
        if(update.isPresent())
        {
            update.click();
        }
    }
}
