/*
 * Checks how a Kanban rapid board lays out issues whose parents are restricted, as seen from two
 * sessions. The fixture is restored from an export before the tests run. prepare() changes the
 * priority of two issues and opens the ALL_RANK board in work mode. Each test then reads the
 * single swimlane and compares three columns against ordered lists of key-based matchers. The
 * private factory methods build those matchers from bean properties of WorkIssue, so that parents,
 * subtasks and subtasks with a stub parent can be told apart.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.greenhopper.dataset.KanbanWithRestrictedParentIssueDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.IssueColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Swimlane;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkIssue;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.junit.Assert.assertThat;

@RestoreOnce("kanban-restricted-parent-issue.zip")
@EnableAUIFlags
public class KanbanWorkModeRestrictedParentTest extends AbstractGreenHopperWebTest
{
    /**
     * Reassigned by the user test after it logs in again, so each test reads the work mode bound
     * for its own session.
     */
    private WorkMode page;
    private RapidBoardPage board;
    
    @Inject
    private AUIFlags flags;
    
    @Override
    public void prepare()
    {
        super.prepare();
        
        // give SCRUM-7 and SCRUM-9 the priority with id 1
        IssueFields blocker = new IssueFields().priority(ResourceRef.withId("1"));
        // Both writes go through the backdoor before the board is opened, so the board loaded
        // below already shows the new priority.
        backdoor().issues().setIssueFields("SCRUM-7", blocker);
        backdoor().issues().setIssueFields("SCRUM-9", blocker);
        
        page = prepareWorkMode(KanbanWithRestrictedParentIssueDataSet.RapidViews.ALL_RANK.name,
                KanbanWithRestrictedParentIssueDataSet.RapidViews.ALL_RANK.id);
        // Binds the board page object only after navigation, so the same page can be checked for
        // rendering errors.
        board = navigator.bind(RapidBoardPage.class);
        // Dismisses open AUI flags so that later element lookups start from a page without them.
        flags.closeAllFlags();
    }
    
    @Test
    public void testRapidBoardWithRestrictedIssuesForAdmin()
    {
        String errors = board.getRapidBoard().getErrors();
        
        // The message carries the error text, so a failure shows what the board reported; null and
        // "" both pass.
        assertThat("There were errors on the page:\n" + errors, errors, isEmptyOrNullString());
        
        Pool pool = page.getPool();
        
        // All issues are expected in one swimlane, which is why only index 0 is read below.
        assertThat(pool.getSwimlaneCount(), equalTo(1));
        
        Swimlane swimline = pool.getSwimlanes().get(0);
        
        IssueColumn columnTodo = swimline.getIssueColumn("4");
        IssueColumn columnInProgress = swimline.getIssueColumn("5");
        IssueColumn columnDone = swimline.getIssueColumn("6");
        
        // contains() demands exactly these issues in exactly this order, so a missing, extra or
        // re-ranked card fails the test.
        assertThat(columnTodo.getIssues(), contains(
                singleIssue("FULL-2"),
                singleIssue("FULL-1"),
                singleIssue("FULL-3"),
                singleIssue("FULL-4"),
                parentIssue("FULL-5"),
                subtaskIssue("FULL-6", "FULL-5"),
                subtaskIssue("FULL-7", "FULL-5"),
                singleIssue("FULL-8"),
                singleIssue("FULL-13"),
                singleIssue("SCRUM-1"),
                singleIssue("SCRUM-2"),
                singleIssue("SCRUM-3"),
                singleIssue("FULL-14"),
                parentIssue("SCRUM-4"),
                subtaskIssue("SCRUM-5", "SCRUM-4"),
                subtaskIssue("SCRUM-6", "SCRUM-4")));
        
        // SCRUM-8 is a subtask of SCRUM-4, yet it carries a stub parent here because SCRUM-4
        // itself sits in another column.
        assertThat(columnInProgress.getIssues(), contains(
                singleIssue("FULL-9"),
                singleIssue("FULL-11"),
                singleIssue("FULL-12"),
                subtaskIssueWithFakeParent("SCRUM-8", "SCRUM-4")));
        
        // Both issues whose priority was changed in prepare() end up here, each attached to a stub
        // SCRUM-4.
        assertThat(columnDone.getIssues(), contains(
                subtaskIssueWithFakeParent("SCRUM-7", "SCRUM-4"),
                subtaskIssueWithFakeParent("SCRUM-9", "SCRUM-4")));
    }
    
    @Test
    public void testRapidBoardWithRestrictedIssuesForUser()
    {
        // Logs in again as "test" and re-navigates, replacing the page and board bound in
        // prepare() for the earlier session.
        login("test");
        page = goToWorkMode(KanbanWithRestrictedParentIssueDataSet.RapidViews.ALL_RANK.id);
        board = navigator.bind(RapidBoardPage.class);
        
        String errors = board.getRapidBoard().getErrors();
        
        assertThat("There were errors on the page:\n" + errors, errors, isEmptyOrNullString());
        
        Pool pool = page.getPool();
        
        assertThat(pool.getSwimlaneCount(), equalTo(1));
        
        Swimlane swimline = pool.getSwimlanes().get(0);
        
        IssueColumn columnTodo = swimline.getIssueColumn("4");
        IssueColumn columnInProgress = swimline.getIssueColumn("5");
        IssueColumn columnDone = swimline.getIssueColumn("6");
        
        // For this user, SCRUM-4 and SCRUM-6 are absent, so SCRUM-5 shows with a stub parent
        // instead of under a real parent card.
        assertThat(columnTodo.getIssues(), contains(
                singleIssue("FULL-2"),
                singleIssue("FULL-1"),
                singleIssue("FULL-3"),
                singleIssue("FULL-4"),
                parentIssue("FULL-5"),
                subtaskIssue("FULL-6", "FULL-5"),
                subtaskIssue("FULL-7", "FULL-5"),
                singleIssue("FULL-8"),
                singleIssue("FULL-13"),
                singleIssue("SCRUM-1"),
                singleIssue("SCRUM-2"),
                singleIssue("SCRUM-3"),
                singleIssue("FULL-14"),
                subtaskIssueWithFakeParent("SCRUM-5", "SCRUM-4")));
        
        assertThat(columnInProgress.getIssues(), contains(
                singleIssue("FULL-9"),
                singleIssue("FULL-11"),
                singleIssue("FULL-12"),
                subtaskIssueWithFakeParent("SCRUM-8", "SCRUM-4")));
        
        // SCRUM-9 is absent for this user, leaving SCRUM-7 as the only card in this column.
        assertThat(columnDone.getIssues(), contains(
                subtaskIssueWithFakeParent("SCRUM-7", "SCRUM-4")));
    }
    
    /**
     * hasProperty resolves each name through JavaBean introspection on WorkIssue, so renaming a
     * getter there breaks these matchers without a compile error.
     */
    private Matcher<WorkIssue> singleIssue(String key)
    {
        return Matchers.allOf(
                Matchers.<WorkIssue>hasProperty("key", equalTo(key)),
                Matchers.<WorkIssue>hasProperty("parent", equalTo(false)),
                Matchers.<WorkIssue>hasProperty("subTask", equalTo(false)));
    }

    /**
     * Same as a single issue except that parent must be true; subTask stays false.
     */
    private Matcher<WorkIssue> parentIssue(String key)
    {
        return Matchers.allOf(
                Matchers.<WorkIssue>hasProperty("key", equalTo(key)),
                Matchers.<WorkIssue>hasProperty("parent", equalTo(true)),
                Matchers.<WorkIssue>hasProperty("subTask", equalTo(false)));
    }

    /**
     * Requires a real parent, meaning hasStubParent is false, and a matching parentKey, so the
     * card must belong to a parent that is shown.
     */
    private Matcher<WorkIssue> subtaskIssue(String key, String parentKey)
    {
        return Matchers.allOf(
                Matchers.<WorkIssue>hasProperty("key", equalTo(key)),
                Matchers.<WorkIssue>hasProperty("parent", equalTo(false)),
                Matchers.<WorkIssue>hasProperty("subTask", equalTo(true)),
                Matchers.<WorkIssue>hasProperty("parentKey", equalTo(parentKey)),
                Matchers.<WorkIssue>hasProperty("hasStubParent", equalTo(false)));
    }

    /**
     * Differs from subtaskIssue only in expecting hasStubParent true; the parentKey still names
     * the parent that has no real card here.
     */
    private Matcher<WorkIssue> subtaskIssueWithFakeParent(String key, String parentKey)
    {
        return Matchers.allOf(
                Matchers.<WorkIssue>hasProperty("key", equalTo(key)),
                Matchers.<WorkIssue>hasProperty("parent", equalTo(false)),
                Matchers.<WorkIssue>hasProperty("subTask", equalTo(true)),
                Matchers.<WorkIssue>hasProperty("parentKey", equalTo(parentKey)),
                Matchers.<WorkIssue>hasProperty("hasStubParent", equalTo(true)));
    }
}
