/*
 * Integration tests that run inside the plugin container and check how the JPO rank service treats
 * real issues. Each test logs in as admin through getLoggedInAdmin, creates issues with
 * createIssues in the project keyed "KEY", and passes their ids to rankService along with the
 * default rank field id from agileIssueRankService. The project is looked up before it is created,
 * so the first test that runs creates it and every later test adds its issues to that same
 * project. The tests cover sort order after creation, sorting with a deleted issue, refused
 * deletion of issue rank items, and error counts from the virtual-id rank calls.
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
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith (AtlassianPluginsTestRunner.class)
public class JpoRankServiceIssueWiredTest
{
    // Not injected like the other services: it is built from the bundle context by
    // RankServiceAccessor in the constructor.
    private final JpoRankService rankService;
    private final UserManager userManager;
    private final ProjectService projectService;
    private final IssueService issueService;
    private final LoginService loginService;
    private final JiraAuthenticationContext authenticationContext;
    // Used only to look up the default rank field id that every rank call needs.
    private final RankService agileIssueRankService;
    private final ManagedIssueTypesService issueTypesService;


    public JpoRankServiceIssueWiredTest(final BundleContext bundleContext, final UserManager userManager,
            final ProjectService projectService, final IssueService issueService, final LoginService loginService,
            final JiraAuthenticationContext authenticationContext,
            final RankService agileIssueRankService, final ManagedIssueTypesService issueTypesService)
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
    public void testJiraIssuesSortingAfterCreation() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        List<Issue> issues = createIssues(10, user);
        List<Long> issueIds = getIds(issues);
        
        // The ids are wrapped in a HashSet, so the input order is lost; the result can only match
        // the creation order if the service ranks new issues in the order they were created, e.g.
        // ten issues created in turn sort back to those ten ids in that order.
        List<Long> sorted = rankService.sort(Sets.newHashSet(issueIds), getDefaultRankField()).get();
        assertEquals(issueIds, sorted);
    }

    @Test
    public void testJiraIssuesSortingWithDeletedIssue() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        List<Issue> issues = createIssues(10, user);
        // The first issue is deleted only after it has been ranked at creation, so its id still
        // appears in the list sent to sort.
        IssueService.DeleteValidationResult deleteValidationResult = issueService.validateDelete(user, issues.get(0).getId());
        assertTrue(deleteValidationResult.isValid());

        // Ignore the result for now
        issueService.delete(user, deleteValidationResult);

        // issueIds still holds all ten ids, including the deleted one.
        List<Long> issueIds = getIds(issues);
        // the sort does not retain deleted ids, so the size is 9
        List<Long> sorted = rankService.sort(Sets.newHashSet(issueIds), getDefaultRankField()).get();
        // Ten ids go in and nine come back, so sort drops the id of the deleted issue instead of
        // failing.
        assertEquals(9l, sorted.size());
    }

    @Test
    public void testDeletingIssueRankItemsFails() throws Exception
    {
        ApplicationUser user = getLoggedInAdmin();
        List<Issue> issues = createIssues(2, user);

        // We created issues normally, and they have positive rankItem ids. now let's try to remove them
        ServiceOutcome<Void> outcome = rankService.deleteIds(getIds(issues), user);

        // Not ok!
        assertTrue(outcome.isInvalid());
        // One error per issue id, so two issues give two errors.
        assertEquals(2, outcome.getErrors().getErrors().size());
        assertTrue(outcome.getErrors().getErrors().get(0).getMessageKey().contains("Cannot perform operation on positive rankItem ID"));
        assertTrue(outcome.getErrors().getErrors().get(1).getMessageKey().contains("Cannot perform operation on positive rankItem ID"));

        // Reading the rank values back shows that neither rank item was removed by the rejected
        // delete.
        Set<Long> remainingRankItems = rankService.getLexoRankValues(getIds(issues), getDefaultRankField()).get().keySet();
        assertEquals(2, remainingRankItems.size());
        assertTrue(remainingRankItems.containsAll(getIds(issues)));
    }

    @Test
    public void testIssueRankingWithoutUserFailsForRankFirst() throws Exception
    {
        List<Issue> issues = createIssues(2, getLoggedInAdmin());
        // This call takes no user argument; two issue ids produce two errors, one per id.
        ServiceOutcome<BatchRankChange> outcome = rankService.rankFirstVirtualIds(getIds(issues), agileIssueRankService.getDefaultRankField().get().getIdAsLong());
        assertEquals(2, outcome.getErrors().getErrors().size());
    }

    @Test
    public void testIssueRankingWithoutUserFailsForRankLast() throws Exception
    {
        List<Issue> issues = createIssues(2, getLoggedInAdmin());
        ServiceOutcome<BatchRankChange> outcome = rankService.rankLastVirtualIds(getIds(issues), agileIssueRankService.getDefaultRankField().get().getIdAsLong());
        assertEquals(2, outcome.getErrors().getErrors().size());
    }

    @Test
    public void testIssueRankingWithoutUserFailsForRankBefore() throws Exception
    {
        List<Issue> issues = createIssues(2, getLoggedInAdmin());
        // Only the first issue is moved, with the second as anchor, so a single error is expected.
        ServiceOutcome<BatchRankChange> outcome = rankService.rankBeforeVirtualIds(getIds(issues.subList(0, 1)), getIds(issues).get(1), agileIssueRankService.getDefaultRankField().get().getIdAsLong());
        assertEquals(1, outcome.getErrors().getErrors().size());
    }

    @Test
    public void testIssueRankingWithoutUserFailsForRankAfter() throws Exception
    {
        List<Issue> issues = createIssues(2, getLoggedInAdmin());
        ServiceOutcome<BatchRankChange> outcome = rankService.rankAfterVirtualIds(getIds(issues.subList(0, 1)), getIds(issues).get(1), agileIssueRankService.getDefaultRankField().get().getIdAsLong());
        assertEquals(1, outcome.getErrors().getErrors().size());
    }

    private List<Long> getIds(List<Issue> issues)
    {
        // Ids are kept in the same order as the issues, which the sort test depends on for its
        // comparison.
        List<Long> ids = newArrayListWithCapacity(issues.size());
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    // Looks up the account named "admin", authenticates it, sets it as the logged-in user, then
    // authenticates the user that the context now holds; the returned user is the one found by
    // name.
    private ApplicationUser getLoggedInAdmin() {
        ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        authenticationContext.setLoggedInUser(user);
        // Authenticate again as the user held by the authentication context
        loginService.authenticate(authenticationContext.getUser(), "admin");
        return user;
    }

    private List<Issue> createIssues(int count, final ApplicationUser user)
    {
        List<Issue> issues = newArrayList();
        // Resolved once per call, before the loop, so every issue in a batch lands in the same
        // project.
        Project project = getOrCreateProject(user);
        for (int i=0; i<count; i++) {
            IssueInputParameters issueProperties = issueService.newIssueInputParameters();
            issueProperties.setSummary("summary");
            issueProperties.setProjectId(project.getId());
            // Every issue is created as a story, using the story type reported by the managed
            // issue types service.
            issueProperties.setIssueTypeId(issueTypesService.getStoryIssueType().get().getId());
            issueProperties.setReporterId(user.getName());
            issueProperties.setAssigneeId(user.getName());
            IssueService.CreateValidationResult issueValidationResult = issueService.validateCreate(user, issueProperties);
            // assertTrue is reached only when validation has failed, so it always fails, and its
            // message is the validation errors joined with commas.
            if (!issueValidationResult.isValid()) {
                assertTrue(Joiner.on(",").join(issueValidationResult.getErrorCollection().getErrorMessages()), issueValidationResult.isValid());
            }
            // Issues are added in creation order, which is the order the sort test expects back.
            issues.add(issueService.create(user, issueValidationResult).getIssue());
        }
        return issues;
    }

    private Project getOrCreateProject(ApplicationUser user)
    {
        // Reusing the project found by key lets repeated calls and later tests share one project
        // instead of trying to create a second project with the same key.
        final Project foundProject = projectService.getProjectByKey(user, "KEY")
                .getProject();
        if (foundProject != null) {
            return foundProject;
        }

        // Built only when no project with key "KEY" exists yet, with the calling user as lead and
        // a business project type.
        ProjectCreationData projectCreationData = new ProjectCreationData.Builder()
                .withName("name")
                .withKey("KEY")
                .withDescription("Foo")
                .withLead(user)
                .withUrl("http://www.vendor.example")
                .withAssigneeType(2L)
                .withType(new ProjectTypeKey("business"))
                .build();
        ProjectService.CreateProjectValidationResult projectValidation = projectService.validateCreateProject(user, projectCreationData);
        // Returns whatever project createProject produces from the validation result.
        return this.projectService.createProject(projectValidation);
    }

    private long getDefaultRankField() {
        // Unwraps the outcome with get() and returns the field id as a long, in the form the rank
        // service calls take.
        return agileIssueRankService.getDefaultRankField().get().getIdAsLong();
    }
}
