/*
 * Opens the scrum backlog, uses an issue's context menu to view it in the issue navigator, and
 * checks that the resulting advanced search sorts by the Rank custom field. The backdoor check
 * first ties the field id used in the expected JQL to the name Rank, then the browser follows the
 * menu link and the search page's JQL and sort label are compared.
 */
package it.com.tormevex.greenhopper.rapid.board.plan;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.navigator.AdvancedSearch;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.BacklogIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Assert;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce("eight-complete-sprints.zip")
public class ViewIssuesInNavigatorActionTest extends AbstractGreenHopperWebTest {

    @Inject
    private PageBinder pageBinder;
    @Inject
    protected PageElementFinder finder;

    @Test
    public void viewIssueInNavigatorShouldSortByRankCustomField() {
        CustomFieldResponse rankField = jira.backdoor().customFields().getCustomField("customfield_10204");
        // The JQL assertion below refers to cf[10204], so this guards that the restored data gives
        // that id the name Rank.
        Assert.assertEquals("Rank", rankField.getName());

        final ScrumPlanModePage scrumPlanModePage = goToScrumPlanMode(2L);

        BacklogIssue issue = scrumPlanModePage.getIssue("PRO-2");
        final IssueContextMenu issueContextMenu = issue.activateContextMenu();
        issueContextMenu.scrollToBottom();
        issueContextMenu.getViewInNavigator().click();

        // Bound only after the click, once the browser has moved to the search page.
        final AdvancedSearch advancedSearch = pageBinder.bind(AdvancedSearch.class);
        final PageElement orderOptionsDropdown = finder.find(By.className("order-options"));
        
        // The query keeps only the clicked issue's key and orders by the numeric id checked above.
        Assert.assertEquals("key in (PRO-2) ORDER BY cf[10204]", advancedSearch.getJQL());
        Assert.assertEquals("Order by Rank", orderOptionsDropdown.getText());
    }
}
