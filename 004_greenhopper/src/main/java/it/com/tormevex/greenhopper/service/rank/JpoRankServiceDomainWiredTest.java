/*
 * Integration tests, run inside the plugin container by AtlassianPluginsTestRunner, that check
 * JpoRankService keeps a separate order for each rank domain. A domain is a long: either the id of
 * the default rank field or a fresh id from WiredTestUtils.getNewNegativeId. Each test logs in the
 * admin user and builds a list of ids, either generated ids or ids of newly created issues. It
 * ranks them all first to set a known order, applies one rerank, then reads the order back with
 * sort and compares it with an expected list. Other tests check that ranking in a generated domain
 * leaves the default rank field's values and issue order unchanged.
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

import it.com.tormevex.greenhopper.WiredTestUtils;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(AtlassianPluginsTestRunner.class)
public class JpoRankServiceDomainWiredTest
{
    /**
     * Built from the bundle context as a RankServiceAccessor rather than injected by the runner;
     * every rank, sort and LexoRank read in these tests goes through it.
     */
    private final JpoRankService rankService;
    private final UserManager userManager;
    private final ProjectService projectService;
    private final IssueService issueService;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    /**
     * Used only to look up the default rank field id and to compare two issues' positions under
     * that field.
     */
    private final RankService agileIssueRankService;
    private final ManagedIssueTypesService issueTypesService;

    /**
     * The runner supplies these arguments; bundleContext is used only to build the accessor and is
     * not kept.
     */
    public JpoRankServiceDomainWiredTest(BundleContext bundleContext,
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

    @Test
    public void testRankFirstGenericHandlesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        // Generated ids that are not backed by issues, plus a fresh domain, so this test's sort
        // sees no ranks written by other tests.
        final List<Long> ids = generateGenericIds(10);
        final long domain = nextId();

        // Ranking all ten first keeps their list order, giving the baseline ids[0]..ids[9] in this
        // domain.
        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        // Moving ids 5..9 to the top keeps their relative order, so the expected order is
        // 5,6,7,8,9,0,1,2,3,4.
        final List<Long> newTop = ids.subList(5, 10);
        Assert.assertTrue(rankService.rankFirst(newTop, domain, user).isValid());

        // sort returns the given ids ordered by their rank in the given domain.
        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(newTop);
        expected.addAll(ids.subList(0, 5));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankLastGenericHandlesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Long> ids = generateGenericIds(10);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        // Ranking ids 0..4 last from the baseline gives 5,6,7,8,9,0,1,2,3,4, built below as the
        // tail 5..9 followed by 0..4.
        final List<Long> newBottom = ids.subList(0, 5);
        Assert.assertTrue(rankService.rankLast(newBottom, domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.subList(5, 10));
        expected.addAll(newBottom);
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankBeforeGenericHandlesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Long> ids = generateGenericIds(5);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        // With baseline a,b,c,d,e, moving c and e (in that list order) before d gives a,b,c,e,d; c
        // already sat before d, so only e changes place.
        final List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        Assert.assertTrue(rankService.rankBefore(rerank, ids.get(3), domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(2), ids.get(4), ids.get(3));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankAfterGenericHandlesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Long> ids = generateGenericIds(5);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        // Same baseline a,b,c,d,e; moving c and e after d gives a,b,d,c,e.
        final List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        Assert.assertTrue(rankService.rankAfter(rerank, ids.get(3), domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(3), ids.get(2), ids.get(4));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankingInGenericDomainDoesNotAddRankInDefaultDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Long> ids = generateGenericIds(10);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());
        // The default rank field holds no LexoRank values for these ids, while the generated
        // domain holds exactly one per id.
        Assert.assertTrue(rankService.getLexoRankValues(ids, getDefaultRankField()).get().isEmpty());
        Assert.assertEquals(10L, rankService.getLexoRankValues(ids, domain).get().size());
    }

    @Test
    public void testSortingWithDifferentDomains() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        // Thirty ids split into partitions p0, p1 and p2 of ten each. p1 is ranked in both
        // domains, p0 only in the default field, and p2 only in the generated domain.
        final List<Long> ids = generateGenericIds(30);
        final List<List<Long>> partitions = Lists.partition(ids, 10);
        // Ranking p1 first and then p0 first leaves p0 above p1 in the default field.
        Assert.assertTrue(rankService.rankFirst(partitions.get(1), getDefaultRankField(), user).isValid());
        Assert.assertTrue(rankService.rankFirst(partitions.get(0), getDefaultRankField(), user).isValid());

        final long domain = nextId();
        Assert.assertTrue(rankService.rankFirst(partitions.get(2), domain, user).isValid());
        Assert.assertTrue(rankService.rankFirst(partitions.get(1), domain, user).isValid());

        final List<Long> expectedDefaultDomain = Lists.newArrayList(partitions.get(0));
        expectedDefaultDomain.addAll(partitions.get(1));
        // Sorting all 30 ids returns only the 20 ranked in that field, so p2, which is ranked only
        // in the other domain, is absent from the result.
        Assert.assertEquals(expectedDefaultDomain, rankService.sort(ids, getDefaultRankField()).get());

        final List<Long> expectedGenericDomain = Lists.newArrayList(partitions.get(1));
        expectedGenericDomain.addAll(partitions.get(2));
        // In the generated domain p2 was ranked first and then p1, so the order is p1 then p2, and
        // p0 is left out.
        Assert.assertEquals(expectedGenericDomain, rankService.sort(ids, domain).get());
    }

    @Test
    public void testRankFirstWithIssuesAndNegativeDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        // Same scenario as the generic rankFirst test, but the ids belong to real issues created
        // in the shared project.
        final List<Issue> issues = createIssues(10, user);
        final List<Long> ids = getIds(issues);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        final List<Long> newTop = ids.subList(5, 10);
        Assert.assertTrue(rankService.rankFirst(newTop, domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(newTop);
        expected.addAll(ids.subList(0, 5));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankLastIssuesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Issue> issues = createIssues(10, user);
        final List<Long> ids = getIds(issues);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        final List<Long> newBottom = ids.subList(0, 5);
        Assert.assertTrue(rankService.rankLast(newBottom, domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.subList(5, 10));
        expected.addAll(newBottom);
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankBeforeIssuesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Issue> issues = createIssues(5, user);
        final List<Long> ids = getIds(issues);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        final List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        Assert.assertTrue(rankService.rankBefore(rerank, ids.get(3), domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(2), ids.get(4), ids.get(3));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRankAfterIssuesInNegativeRankDomain() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Issue> issues = createIssues(5, user);
        final List<Long> ids = getIds(issues);
        final long domain = nextId();

        Assert.assertTrue(rankService.rankFirst(ids, domain, user).isValid());

        final List<Long> rerank = Lists.newArrayList(ids.get(2), ids.get(4));
        Assert.assertTrue(rankService.rankAfter(rerank, ids.get(3), domain, user).isValid());

        final List<Long> sorted = rankService.sort(ids, domain).get();
        final List<Long> expected = Lists.newArrayList(ids.get(0), ids.get(1), ids.get(3), ids.get(2), ids.get(4));
        Assert.assertEquals(expected, sorted);
    }

    @Test
    public void testRerankingInNegativeDomainDoesNotAffectDefaultDomainIssueRanking() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        final List<Issue> issues = createIssues(2, user);
        final List<Long> ids = getIds(issues);

        // Of two issues created one after the other, the first compares before the second under
        // the default rank field. The same comparison is repeated after the second issue is moved
        // to the top of a generated domain, showing that move did not reach the default field.
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);
        final long domain = nextId();
        Assert.assertTrue(rankService.rankFirst(ids.subList(1, 2), domain, user).isValid());
        Assert.assertTrue(agileIssueRankService.compareIssuePosition(getDefaultRankField(), issues.get(0), issues.get(1)) < 0);
    }

    /**
     * Returns count ids, each from nextId, in generation order; a count of 0 gives an empty list.
     */
    private List<Long> generateGenericIds(int count)
    {
        List<Long> ids = Lists.newArrayListWithCapacity(count);
        for (int i = 0; i < count; i++)
        {
            ids.add(nextId());
        }

        return ids;
    }

    /**
     * A new id on every call, used both for generated item ids and for domain ids.
     */
    private long nextId()
    {
        return WiredTestUtils.getNewNegativeId();
    }

    /**
     * Maps issues to ids in the same order, so ids.get(i) is the id of the i-th issue created.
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
     * Looks up the user named admin, authenticates it and sets it as the logged-in user in the
     * authentication context, so later service calls on this thread run as admin. It returns the
     * same user for calls that take a user explicitly.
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
     * Creates count Story issues in the shared project, with the given user as reporter and
     * assignee, and returns them in creation order. The project is resolved once, before the loop.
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
            // Inside this branch the assertTrue always fails, with the comma-joined validation
            // messages as its failure text; the messages are joined only when validation has
            // failed.
            if (!issueValidationResult.isValid())
            {
                Assert.assertTrue(Joiner.on(",").join(issueValidationResult.getErrorCollection().getErrorMessages()), issueValidationResult.isValid());
            }

            issues.add(issueService.create(user, issueValidationResult).getIssue());
        }

        return issues;
    }

    /**
     * Returns the project with key KEY if the user can see it; otherwise it creates a business
     * project with that key and the user as lead. Repeated calls across tests therefore share one
     * project.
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
     * Id of the default rank field as a long, passed as the domain wherever a test means the
     * ordinary issue rank.
     */
    private long getDefaultRankField()
    {
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }
}
