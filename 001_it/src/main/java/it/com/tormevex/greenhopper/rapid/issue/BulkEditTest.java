/*
 * Browser tests for the Bulk Change entry in an issue's context menu in scrum plan mode. Before
 * each test, two Story issues are created over REST in project EMPTY and plan mode of the default
 * scrum board is opened. One test clicks Bulk Change for a single issue and expects the Choose
 * Operation page. The other Ctrl-selects both issues first and expects that page to report two
 * issues.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.navigator.ChooseOperation;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.page.ScrumPlanModePage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

@RestoreOnce ("test-data.zip")
public class BulkEditTest extends AbstractGreenHopperWebTest {
    @Inject
    private ClientUtils clientUtils;

    private ScrumPlanModePage scrumPlanModePage;
    private List<String> existingIssueKeys;

    @Before
    public void setUp() {
        // These two issues are created again before every test, so the selection test always works
        // on exactly two known keys.
        existingIssueKeys = Arrays.asList(
                clientUtils.createIssue("Story", "EMPTY", "Some summary 1").key(),
                clientUtils.createIssue("Story", "EMPTY", "Some summary 2").key()
        );
        scrumPlanModePage = goToScrumPlanMode(DefaultDataSet.SCRUM_BOARD_ID);
    }

    @Test
    public void shouldRedirectToBulkEditPageAfterClickingBulkChangeFromContextMenu() {
        IssueContextMenu issueContextMenu = showMenuForIssue(existingIssueKeys.get(0));

        issueContextMenu.getBulkChangeAction().click();

        // The assertion passes as long as the Choose Operation page object can be bound to the
        // page that the click led to.
        Assert.assertThat(navigator.bind(ChooseOperation.class), Matchers.instanceOf(ChooseOperation.class));
    }

    @Test
    public void shouldBulkEditMultipleIssues() {
        selectMultipleIssues(existingIssueKeys);

        showMenuForIssue(existingIssueKeys.get(0)).getBulkChangeAction().click();

        String infoText = webDriver.findElement(By.id("main")).getText();
        // The expected count of 2 matches the two keys that selectMultipleIssues selected.
        Assert.assertThat(infoText, Matchers.containsString("Choose the operation you wish to perform on the selected 2 issue(s)."));
    }

    private IssueContextMenu showMenuForIssue(String issueKey) {
        final IssueContextMenu issueContextMenu = scrumPlanModePage.getIssue(issueKey).activateContextMenu();
        // Waiting for the menu to be visible lets callers click its actions at once.
        issueContextMenu.waitUntilVisible();
        return issueContextMenu;
    }

    private void selectMultipleIssues(List<String> issueKeys) {
        // Ctrl-clicks add each issue to the selection instead of replacing it. Only after all
        // clicks does the second pass check that each issue is still selected.
        issueKeys.forEach(issueKey -> scrumPlanModePage.getIssue(issueKey).selectWithKeyPressed(Keys.CONTROL));
        issueKeys.forEach(issueKey -> scrumPlanModePage.getIssue(issueKey).ensureIsSelected());
    }
}
