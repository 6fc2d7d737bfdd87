/*
 * Checks that the plugin's JPO rank service and the agile RankService read and write the same
 * ranking. Each test logs in as admin and creates two fresh story issues in the project with key
 * KEY, which is created on first use and reused after. It then reranks with one service and checks
 * the new order through the other. An agile rankFirst is read back through JPO sort. The JPO tests
 * first confirm the agile service puts the first-created issue ahead, then check that JPO
 * rankFirst, rankLast, rankBefore and rankAfter reverse that order as agile compareIssuePosition
 * sees it.
 */
package it.com.tormevex.greenhopper.service.rank;

import com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService;
import com.atlassian.greenhopper.api.rank.RankService;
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

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith (AtlassianPluginsTestRunner.class)
public class JpoRankServiceRerankingWiredTest {

    // Reaches the plugin bean through RankServiceAccessor rather than an injected instance.
    private final JpoRankService rankService;
    private final UserManager userManager;
    private final ProjectService projectService;
    private final IssueService issueService;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    // Supplies both the rank field id used as the JPO domain and the agile view of issue order.
    private final RankService agileIssueRankService;
    private final ManagedIssueTypesService issueTypesService;

    public JpoRankServiceRerankingWiredTest(BundleContext bundleContext, UserManager userManager, ProjectService projectService, IssueService issueService, LoginService loginService, JiraAuthenticationContext authenticationContext, RankService agileIssueRankService, ManagedIssueTypesService issueTypesService) {
        this.rankService = new RankServiceAccessor(bundleContext);
        this.userManager = userManager;
        this.projectService = projectService;
        this.issueService = issueService;
        this.loginService = loginService;
        this.authenticationContext = authenticationContext;
        this.agileIssueRankService = agileIssueRankService;
        this.issueTypesService = issueTypesService;
    }

    @Test
    public void testAgileRerankingAffectsSorting() throws Exception {
        ApplicationUser user = getLoggedInAdmin();

        List<Issue> issues = createIssues(2, user);

        Assert.assertTrue(agileIssueRankService.rankFirst(user, getDefaultRankField(), issues.get(1)).isValid());
        // The issue just ranked first by the agile service must lead the JPO sort of the pair.
        List<Long> sorted = rankService.sort(getIds(issues), getDefaultRankField()).get();

        Assert.assertEquals(issues.get(1).getId(), sorted.get(0));
        Assert.assertEquals(issues.get(0).getId(), sorted.get(1));
    }
    @Test
    public void testJpoRerankingAffectsAgileSortingRankFirst() throws Exception {
        ApplicationUser user = getLoggedInAdmin();

        List<Issue> issues = createIssues(2, user);
        // A negative result means the first-created issue currently ranks ahead of the second.
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);

        List<Long> issueIds = getIds(issues);
        // subList(1, 2) holds only the second issue; moving it to the top must put the first issue
        // behind it, giving a positive comparison.
        Assert.assertTrue(rankService.rankFirst(issueIds.subList(1,2), getDefaultRankField(), user).isValid());

        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) > 0);
    }
    @Test
    public void testJpoRerankingAffectsAgileSortingRankLast() throws Exception {
        ApplicationUser user = getLoggedInAdmin();

        List<Issue> issues = createIssues(2, user);
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);

        List<Long> issueIds = getIds(issues);
        // subList(0, 1) holds only the first issue; sending it to the bottom leaves it after the
        // second.
        Assert.assertTrue(rankService.rankLast(issueIds.subList(0,1), getDefaultRankField(), user).isValid());

        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) > 0);
    }
    @Test
    public void testJpoRerankingAffectsAgileSortingRankBefore() throws Exception {
        ApplicationUser user = getLoggedInAdmin();

        List<Issue> issues = createIssues(2, user);
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);

        List<Long> issueIds = getIds(issues);
        // Moves the second issue in front of the first, with the first issue's id as anchor.
        Assert.assertTrue(rankService.rankBefore(issueIds.subList(1,2), issueIds.get(0), getDefaultRankField(), user).isValid());

        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) > 0);
    }
    @Test
    public void testJpoRerankingAffectsAgileSortingRankAfter() throws Exception {
        ApplicationUser user = getLoggedInAdmin();

        List<Issue> issues = createIssues(2, user);
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);

        List<Long> issueIds = getIds(issues);
        // Moves the first issue behind the second, with the second issue's id as anchor.
        Assert.assertTrue(rankService.rankAfter(issueIds.subList(0,1), issueIds.get(1), getDefaultRankField(), user).isValid());

        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) > 0);
    }


    // Keeps the input order, so index i of the ids matches index i of the issues for the subList
    // calls.
    private List<Long> getIds(List<Issue> issues) {
        List<Long> ids = Lists.newArrayListWithCapacity(issues.size());
        for(Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    // Same admin login steps as in the ranking-disabled test: look up admin, authenticate, set it
    // on the context and authenticate the context user again.
    private ApplicationUser getLoggedInAdmin() {

        final ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");

        authenticationContext.setLoggedInUser(user);
        loginService.authenticate(authenticationContext.getUser(), "admin");

        return user;
    }

    // Creates count issues one at a time in order, each a story reported by and assigned to the
    // given user; the returned list follows creation order.
    private List<Issue> createIssues(int count, ApplicationUser user) {
        final List<Issue> issues = Lists.newArrayList();

        final Project project = getOrCreateProject(user);

        for (int i = 0; i < count; i++) {
            IssueInputParameters issueProperties = issueService.newIssueInputParameters();
            issueProperties.setSummary("summary");
            issueProperties.setProjectId(project.getId());
            issueProperties.setIssueTypeId(issueTypesService.getStoryIssueType().get().getId());
            issueProperties.setReporterId(user.getName());
            issueProperties.setAssigneeId(user.getName());
            final IssueService.CreateValidationResult issueValidationResult = issueService.validateCreate(user, issueProperties);
            // Only reached on failure, where the assertion always fails and reports the joined
            // validation messages.
            if (!issueValidationResult.isValid())
            {
                Assert.assertTrue(Joiner.on(",").join(issueValidationResult.getErrorCollection().getErrorMessages()), issueValidationResult.isValid());
            }

            issues.add(issueService.create(user, issueValidationResult).getIssue());
        }

        return issues;

    }

    // Returns the project with key KEY if it exists, so issues from every test accumulate there;
    // otherwise builds a business project led by the user and creates it.
    private Project getOrCreateProject(ApplicationUser user) {

        Project foundProject = projectService.getProjectByKey(user, "KEY").getProject();
        if (foundProject != null) {
            return foundProject;
        }

        final ProjectCreationData projectCreationData = new ProjectCreationData.Builder()
                .withName("name")
                .withKey("KEY")
                .withDescription("Foo")
                .withLead(user)
                .withUrl("http://www.atlassian.com")
                .withAssigneeType(2L)
                .withType(new ProjectTypeKey("business"))
                .build();

        final ProjectService.CreateProjectValidationResult projectValidation = projectService.validateCreateProject(user, projectCreationData);

        return projectService.createProject(projectValidation);
    }

    // Asks the agile service for its default rank field on each call and turns it into the long
    // domain id passed to both services.
    private long getDefaultRankField() {
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }
}
