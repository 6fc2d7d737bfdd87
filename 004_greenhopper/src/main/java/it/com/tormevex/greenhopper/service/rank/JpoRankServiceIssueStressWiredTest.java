/*
 * Timing tests, run inside the plugin container, for JpoRankService batch operations on 1000 real
 * issues in the default rank field domain. beforeClass creates the issues once and stores their
 * ids in issueIds. Each test then times one operation with the shared StopWatch, and afterClass
 * deletes the issues and logs the StopWatch summary of every timed step. A test passes when the
 * outcome is valid and at least 900 of the 1000 items succeed, not necessarily all. All tests move
 * the same issues in the same field, so the order a test starts from depends on which tests ran
 * before it.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rank.BatchRankChange;
import com.atlassian.greenhopper.service.rank.JpoRankService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.ProjectCreationData;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

@RunWith(AtlassianPluginsTestRunner.class)
public class JpoRankServiceIssueStressWiredTest
{
    private static final Logger log = LoggerFactory.getLogger(JpoRankServiceIssueStressWiredTest.class);
    /**
     * Number of issues created, and number of items passed to each batch operation.
     */
    private static final int STRESS_INPUT_SIZE = 1000;
    private static final float MINIMUM_SUCCESS_RATE = .9f;
    /**
     * Math.round(1000 * 0.9f) = 900: the least number of successful rank changes, or of items
     * found in order by sort, that a test accepts.
     */
    private static final int MINIMUM_SUCCESSFUL_OPERATIONS = Math.round(STRESS_INPUT_SIZE * MINIMUM_SUCCESS_RATE);

    /**
     * Spring StopWatch shared by every step; each start must be followed by stop before the next
     * start, since starting a running watch throws IllegalStateException. beforeClass replaces
     * this instance.
     */
    private StopWatch stopWatch = new StopWatch("JpoRankServiceConcurrencyWiredTest");

    private final JpoRankService rankService;
    private final UserManager userManager;
    private final ProjectService projectService;
    private final IssueService issueService;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    private final RankService agileIssueRankService;
    private final ManagedIssueTypesService issueTypesService;

    /**
     * Ids of the created issues in creation order; set in beforeClass, read by every test and
     * deleted in afterClass.
     */
    private List<Long> issueIds;

    public JpoRankServiceIssueStressWiredTest(BundleContext bundleContext,
                                   UserManager userManager,
                                   ProjectService projectService,
                                   IssueService issueService,
                                   LoginService loginService,
                                   JiraAuthenticationContext authenticationContext,
                                   RankService agileIssueRankService,
                                   ManagedIssueTypesService issueTypesService)
    {
        this.rankService = new RankServiceAccessor(bundleContext);
        this.userManager = userManager;
        this.projectService = projectService;
        this.issueService = issueService;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;
        this.agileIssueRankService = agileIssueRankService;
        this.issueTypesService = issueTypesService;
    }

    @BeforeClass
    public void beforeClass()
    {
        // A fresh watch named after this class; issue creation is the first task it times.
        stopWatch = new StopWatch("JpoRankServiceIssueStressWiredTest");
        stopWatch.start(String.format("Create     %d issues", STRESS_INPUT_SIZE));
        final List<Issue> issues = createIssues(STRESS_INPUT_SIZE, getLoggedInAdmin());
        stopWatch.stop();
        // Ids are extracted after the watch stops, so the mapping is not counted in the creation
        // time.
        this.issueIds = getIds(issues);
    }

    @AfterClass
    public void afterClass()
    {
        // Deletion is timed as the last task, then prettyPrint logs a table of every task recorded
        // since beforeClass.
        stopWatch.start(String.format("Delete     %d issues", STRESS_INPUT_SIZE));
        deleteIssues(issueIds, getLoggedInAdmin());
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    @Test
    public void testRankFirst()
    {
        try
        {
            // The watch starts only after the task name is formatted, and it measures the rank
            // call together with the two assertions.
            stopWatch.start(String.format("RankFirst  %d issues", STRESS_INPUT_SIZE));
            final ServiceOutcome<BatchRankChange> result = rankService.rankFirst(issueIds, getDefaultRankField(), getLoggedInAdmin());
            Assert.assertTrue(result.isValid());
            // Up to 100 of the 1000 rank changes may fail without failing the test.
            Assert.assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            // Stops only a watch that is still running, so an assertion failure before stop does
            // not make the next test's start throw.
            if (stopWatch.isRunning())
            {
                stopWatch.stop();
            }
        }
    }

    @Test
    public void testRankLast()
    {
        try
        {
            stopWatch.start(String.format("RankLast   %d issues", STRESS_INPUT_SIZE));
            final ServiceOutcome<BatchRankChange> result = rankService.rankLast(issueIds, getDefaultRankField(), getLoggedInAdmin());
            Assert.assertTrue(result.isValid());
            Assert.assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning())
            {
                stopWatch.stop();
            }
        }
    }

    @Test
    public void testRankBefore()
    {
        // The anchor is a fresh generated id, not an issue. It is ranked first in the default
        // field so it has a position for the issues to be placed before, and it is removed in
        // finally even when an assertion fails.
        final Long anchorId = nextId();
        try
        {
            // Done before the watch starts, so only the batch rankBefore is timed.
            rankService.rankFirst(Lists.newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("RankBefore %d issues", STRESS_INPUT_SIZE));
            final ServiceOutcome<BatchRankChange> result = rankService.rankBefore(issueIds, anchorId, getDefaultRankField(), getLoggedInAdmin());
            Assert.assertTrue(result.isValid());
            Assert.assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning())
            {
                stopWatch.stop();
            }
            // Runs after the watch check, so removing the anchor is not timed.
            rankService.deleteIds(Lists.newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    @Test
    public void testRankAfter()
    {
        final Long anchorId = nextId();
        try
        {
            // Here the anchor is ranked last, and then all issues are ranked after it.
            rankService.rankLast(Lists.newArrayList(anchorId), getDefaultRankField(), getLoggedInAdmin());
            stopWatch.start(String.format("RankAfter  %d issues", STRESS_INPUT_SIZE));
            final ServiceOutcome<BatchRankChange> result = rankService.rankAfter(issueIds, anchorId, getDefaultRankField(), getLoggedInAdmin());
            Assert.assertTrue(result.isValid());
            Assert.assertTrue(result.get().getSuccessfulRankChanges().size() >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            if (stopWatch.isRunning())
            {
                stopWatch.stop();
            }
            rankService.deleteIds(Lists.newArrayList(anchorId), getLoggedInAdmin());
        }
    }

    @Test
    public void testSort()
    {
        try
        {
            // Ranking all issues first in list order makes the stored order match issueIds. A
            // shuffled copy is then sorted, and the result must keep at least 900 items in the
            // same order as issueIds, as counted by WiredTestUtils.numberOfItemsInSameOrder.
            rankService.rankFirst(issueIds, getDefaultRankField(), getLoggedInAdmin());
            final List<Long> shuffledIssues = Lists.newArrayList(issueIds);
            Collections.shuffle(shuffledIssues);
            // Only the sort call and its assertions fall inside the timed task; the ranking and
            // shuffling before it are not measured.
            stopWatch.start(String.format("Sort       %d issues", STRESS_INPUT_SIZE));
            final ServiceOutcome<List<Long>> result = rankService.sort(shuffledIssues, getDefaultRankField());
            Assert.assertTrue(result.isValid());
            Assert.assertTrue(WiredTestUtils.numberOfItemsInSameOrder(issueIds, result.get()) >= MINIMUM_SUCCESSFUL_OPERATIONS);
        }
        finally
        {
            stopWatch.stop();
        }
    }

    /**
     * Creates count Story issues in the shared project, with the given user as reporter and
     * assignee, and returns them in creation order. Any invalid input fails through the assertion
     * with the joined error messages.
     */
    private List<Issue> createIssues(int count, ApplicationUser user)
    {
        List<Issue> issues = Lists.newArrayList();

        Project project = getOrCreateProject(user);
        for (int i = 0; i < count; i++)
        {
            IssueInputParameters issueProperties = issueService.newIssueInputParameters();
            issueProperties.setSummary("summary");
            issueProperties.setProjectId(project.getId());
            issueProperties.setIssueTypeId(issueTypesService.getStoryIssueType().get().getId());
            issueProperties.setReporterId(user.getName());
            issueProperties.setAssigneeId(user.getName());

            IssueService.CreateValidationResult issueValidationResult = issueService.validateCreate(user, issueProperties);
            if (!issueValidationResult.isValid())
            {
                Assert.assertTrue(Joiner.on(",").join(issueValidationResult.getErrorCollection().getErrorMessages()), issueValidationResult.isValid());
            }

            issues.add(issueService.create(user, issueValidationResult).getIssue());
        }

        return issues;
    }

    /**
     * Validates and deletes each id in turn, logging a warning with the error collection when
     * validation fails; delete is still called with that result.
     */
    private void deleteIssues(List<Long> issueIds, ApplicationUser user)
    {
        for (Long issueId : issueIds)
        {
            IssueService.DeleteValidationResult deleteValidationResult = issueService.validateDelete(user, issueId);
            if (!deleteValidationResult.isValid())
            {
                log.warn("Could not delete issue. " + deleteValidationResult.getErrorCollection().toString());
            }
            issueService.delete(user, deleteValidationResult);
        }
    }

    /**
     * Maps issues to ids in the same order, so issueIds follows creation order.
     */
    private List<Long> getIds(List<Issue> issues)
    {
        List<Long> ids = Lists.newArrayListWithCapacity(issues.size());
        for (Issue issue : issues)
        {
            ids.add(issue.getId());
        }

        return ids;
    }

    /**
     * Returns the project with key KEY if the user can see it; otherwise it creates a business
     * project with that key and the user as lead.
     */
    private Project getOrCreateProject(ApplicationUser user)
    {
        Project foundProject = projectService.getProjectByKey(user, "KEY").getProject();
        if (foundProject != null)
        {
            return foundProject;
        }

        ProjectCreationData projectCreationData = new ProjectCreationData.Builder()
                .withName("name")
                .withKey("KEY")
                .withDescription("Foo")
                .withLead(user)
                .withUrl("http://www.atlassian.com")
                .withAssigneeType(2L)
                .withType(new ProjectTypeKey("business"))
                .build();

        ProjectService.CreateProjectValidationResult projectValidation = projectService.validateCreateProject(user, projectCreationData);
        return projectService.createProject(projectValidation);
    }

    /**
     * Fresh id from WiredTestUtils, used here only for the rankBefore and rankAfter anchors.
     */
    private long nextId()
    {
        return WiredTestUtils.getNewNegativeId();
    }

    /**
     * Looks up the user named admin, authenticates it and sets it as the logged-in user in the
     * authentication context, so later service calls on this thread run as admin.
     */
    private ApplicationUser getLoggedInAdmin()
    {
        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        authenticationContext.setLoggedInUser(user);
        loginService.authenticate(authenticationContext.getUser(), "admin");
        return user;
    }

    /**
     * Id of the default rank field as a long, used as the domain for every operation in this
     * class.
     */
    private long getDefaultRankField()
    {
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }
}
