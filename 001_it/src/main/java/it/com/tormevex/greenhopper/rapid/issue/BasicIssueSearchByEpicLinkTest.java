package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.page.JiraSearchIssuesPage;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections.ListUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.ALL_ISSUES;
import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.EPIC_LABEL_CUSTOM_FIELD_ID;
import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.EPIC_LINK_CUSTOM_FIELD_ID;
import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.OPEN_ISSUES;
import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.SPRINT_ISSUES;
import static java.lang.String.format;
import static org.apache.commons.lang.StringUtils.removeEnd;
import static org.hamcrest.Matchers.equalToIgnoringWhiteSpace;
import static org.junit.Assert.assertThat;
import static org.openqa.selenium.By.className;
import static org.openqa.selenium.By.cssSelector;
import static org.openqa.selenium.By.id;

@RestoreOnce({"active-sprint-data.zip"})
public class BasicIssueSearchByEpicLinkTest extends AbstractGreenHopperWebTest
{
	private static final String EPIC_LINK_CRITERIA_SELECTOR = "Epic Link";
	private static final String FIRST_EPIC_NAME = "First Epic";
	private static final String SECOND_EPIC_NAME = "Second Epic";
	private static final String THIRD_EPIC_NAME = "Third Epic";
	private static final String NO_EPIC_LINK_KEY = "EMPTY";
    private static final String FOUND_ISSUE_SELECTOR = "li[data-key=\"%s\"]";
    private static final String EXPECTED_JQL_FOR_SINGLE_EPIC_LINK = "\"Epic Link\" = %s";
    private static final String EXPECTED_JQL_FOR_MULTIPLE_EPIC_LINKS = "\"Epic Link\" in (%s)";

    private JiraSearchIssuesPage issuesPage;
    // Static because the epics are created once per class in setUp and read by every test.
    private static List<String> epicKeys;

    @Inject
    private static ClientUtils clientUtils;

    @Inject
    protected PageElementFinder elementFinder;

    @BeforeClass
    public static void setUp()
    {
        // Epics and links are made once for the class; the tests only read the data, so it is not
        // reset between them.
        login("admin");

        createEpics();
        addOpenIssuesToFirstEpic();
        addSprintIssuesToSecondEpic();
    }

    @Override
    public void prepare()
    {
        super.prepare();

        // Each test starts on an empty search with the Epic Link criterion added, which opens its
        // suggestions dropdown.
        issuesPage = navigator.gotoSearchPage("");
        addEpicLinkToBasicSearch();
    }

    @Test
    public void testIssuesSearchBySingleEpicLink()
    {
    	searchIssuesWhichBelongToEpics(getFirstEpicKey());
    	
    	assertFoundIssueListVisible();
    	assertAllExpectedIssuesShownInIssueList(Lists.newArrayList(OPEN_ISSUES));
    }
    
    @Test
    public void testIssuesSearchByMultipleEpicLinks()
    {
    	searchIssuesWhichBelongToEpics(getFirstEpicKey(), getSecondEpicKey());
    	
    	assertFoundIssueListVisible();
    	List<String> expectedIssues = ListUtils.union(Lists.newArrayList(OPEN_ISSUES),
                                                      Lists.newArrayList(SPRINT_ISSUES));
    	assertAllExpectedIssuesShownInIssueList(expectedIssues);
    }
    
    @Test
    public void testSearchIssueWhichDoesNotBelongToAnyEpic()
    {
    	searchIssuesWhichBelongToEpics(NO_EPIC_LINK_KEY);
    	
    	assertFoundIssueListVisible();
    	List<String> issuesWhichBelongToSomeEpic = ListUtils.union(Lists.newArrayList(OPEN_ISSUES), Lists.newArrayList(SPRINT_ISSUES));
    	// Expected issues are those with no epic: all issues minus those linked to the first or
    	// second epic. The third epic has no issues.
    	List<String> expectedIssues = ListUtils.subtract(Lists.newArrayList(ALL_ISSUES), issuesWhichBelongToSomeEpic);

    	assertAllExpectedIssuesShownInIssueList(expectedIssues);
    }
    
    @Test
    public void testGenerateCorrectlyJqlQueryForSearchingIssueBySingleEpicLink()
    {
        searchIssuesWhichBelongToEpics(getFirstEpicKey());

        assertJqlQueryGeneratedAsExpected(generateExpectedJqlForSearchingIssueByEpics(getFirstEpicKey()));
    }

    @Test
    public void testGenerateCorrectlyJqlQueryForSearchingIssueByMultipleEpicLinks()
    {
        searchIssuesWhichBelongToEpics(getFirstEpicKey(), getThirdEpicKey());

        assertJqlQueryGeneratedAsExpected(generateExpectedJqlForSearchingIssueByEpics(getFirstEpicKey(), getThirdEpicKey()));
    }

    @Test
    public void testGenerateCorrectlyJqlQueryForSearchingIssueByNoEpicLinkOption()
    {
        searchIssuesWhichBelongToEpics(NO_EPIC_LINK_KEY);

        assertJqlQueryGeneratedAsExpected(generateExpectedJqlForSearchingIssueByEpics(NO_EPIC_LINK_KEY));
    }

    private void assertFoundIssueListVisible()
    {
    	String issueList = "ol[class=\"issue-list\"]";
    	
    	Poller.waitUntilTrue(elementFinder.find(cssSelector(issueList)).timed().isPresent());
    }
    
    private void assertAllExpectedIssuesShownInIssueList(List<String> expectedIssues)
    {
    	for (String issueKey : expectedIssues)
    	{
    		Poller.waitUntilTrue(elementFinder.find(cssSelector(format(FOUND_ISSUE_SELECTOR, issueKey))).timed().isPresent());
    	}
    }

    private static String generateExpectedJqlForSearchingIssueByEpics(String... epics)
    {
        // More than one key gives the "in" form: keys "A-1" and "A-3" become "Epic Link" in (A-1,
        // A single key gives "Epic Link" = A-1. At least one key is required, since epics[0]
        // is read.
        if (epics.length > 1)
        {
            String epicsAsString = "";

            for (String epic : epics)
            {
                // Each key is followed by ", " and the trailing one is removed below.
                epicsAsString += epic + ", ";
            }
            return format(EXPECTED_JQL_FOR_MULTIPLE_EPIC_LINKS, removeEnd(epicsAsString, ", "));
        }
        return format(EXPECTED_JQL_FOR_SINGLE_EPIC_LINK, epics[0]);
    }

    private void assertJqlQueryGeneratedAsExpected(String expectedJql)
    {
        issuesPage.switchToAdvanced();
        PageElement searchEntry = elementFinder.find(className("search-entry"));

        // Whitespace is ignored, so only the tokens and their order must match.
        assertThat(searchEntry.getValue(), equalToIgnoringWhiteSpace(expectedJql));
    }

    private static void createEpics()
    {
        epicKeys = Lists.newArrayList();
        // The list order defines the first, second and third epic used by the getters.
        IssueCreateResponse response = clientUtils.createEpic("PRO", FIRST_EPIC_NAME, EPIC_LABEL_CUSTOM_FIELD_ID, FIRST_EPIC_NAME);
        epicKeys.add(response.key());
        response = clientUtils.createEpic("PRO", SECOND_EPIC_NAME, EPIC_LABEL_CUSTOM_FIELD_ID, SECOND_EPIC_NAME);
        epicKeys.add(response.key());
        response = clientUtils.createEpic("PRO", THIRD_EPIC_NAME, EPIC_LABEL_CUSTOM_FIELD_ID, THIRD_EPIC_NAME);
        epicKeys.add(response.key());
    }
    
    private static String getFirstEpicKey()
    {
    	// Only valid after setUp has called createEpics; before that, epicKeys is null.
    	return epicKeys.get(0);
    }
    
    private static String getSecondEpicKey()
    {
    	return epicKeys.get(1);
    }

    private static String getThirdEpicKey()
    {
        return epicKeys.get(2);
    }
    
    private static void addOpenIssuesToFirstEpic()
    {
    	String firstEpicKey = getFirstEpicKey();
    	for (String openIssueKey : OPEN_ISSUES)
    	{
    		clientUtils.addIssueToEpic(openIssueKey, EPIC_LINK_CUSTOM_FIELD_ID, firstEpicKey);
    	}
    }
    
    private static void addSprintIssuesToSecondEpic()
    {
    	String secondEpicKey = getSecondEpicKey();
    	for (String sprintIssueKey : SPRINT_ISSUES)
    	{
    		clientUtils.addIssueToEpic(sprintIssueKey, EPIC_LINK_CUSTOM_FIELD_ID, secondEpicKey);
    	}
    }

    private void addEpicLinkToBasicSearch()
    {
        PageElement basicQuery = issuesPage.getBasicQuery();
        PageElement addCriteriaButton = basicQuery.find(className("add-criteria"));

        Poller.waitUntilTrue(addCriteriaButton.timed().isVisible());
        addCriteriaButton.click();

        PageElement criteriaMultiSelect = elementFinder.find(id("criteria-multi-select"));

        Poller.waitUntilTrue(criteriaMultiSelect.timed().isPresent());

        // The criterion is matched by its display title, "Epic Link".
        String criteriaSelector = format("label[data-descriptor-title='%s'] input",
                EPIC_LINK_CRITERIA_SELECTOR);
        // scroll the criteria checkbox into the visible area before clicking it
        criteriaMultiSelect.javascript().execute(format("AJS.$(\"%s\")[0].scrollIntoView(true)", criteriaSelector));

        criteriaMultiSelect.find(By.cssSelector(criteriaSelector)).click();
    }

    /**
     * Waits until the epic link suggestions dropdown is shown,
     * then selects the epics with the given keys (single or multiple).
     * Clicks the update button of the dropdown to re-load the search result page.
     */
    private void searchIssuesWhichBelongToEpics(String... epicKeys)
    {
        assertEpicLinkDropDownOpened();
        selectEpicsInDropdown(epicKeys);
        updateDropdown();
    }

    private void assertEpicLinkDropDownOpened()
    {
        // The suggestions id is built from the epic link custom field id, so it depends on that
        // dataset constant.
        Poller.waitUntilTrue(elementFinder.find(By.id("searcher-customfield_" + EPIC_LINK_CUSTOM_FIELD_ID + "-suggestions"))
                                          .timed().isVisible());
    }
    
    private void selectEpicsInDropdown(String... selectedEpicKeys)
    {
    	// Items are collected once, before any click; all selections act on this same snapshot.
    	List<PageElement> checkListItems = elementFinder.findAll(By.className("check-list-item"));

        for (String selectedEpicKey : selectedEpicKeys)
        {
        	for (PageElement checkListItem : checkListItems)
        	{
        		String label = "input[value='" + selectedEpicKey + "']";
        		PageElement checkbox = checkListItem.find(By.cssSelector(label));

        		if (checkbox.isPresent())
        		{
        			checkbox.click();
        			// Stops after the first item holding this key, so each key is clicked once and
        			// not toggled back off.
        			break;
        		}
        	}
        }
    }

    private void updateDropdown()
    {
    	PageElement issueFilter = elementFinder.find(By.id("issue-filter"));
    	String updateSelector = "input[value='Update']";
    	PageElement update = issueFilter.find(By.cssSelector(updateSelector));

    	// If the Update button is absent, nothing is clicked and the search is not re-run.
    	if (update.isPresent())
    	{
    		update.click();
    	}
    }
}
