/*
 * Integration tests that run inside a JIRA instance against the rapid view creation service. Each
 * test logs in a fixed user through getTester or getAdmin, and most then create a rapid view from
 * one of that user's saved filters. The test then calls one setter for status mappings, quick
 * filters, swimlanes or the statistics field, and checks the outcome either through the error
 * collection or through an expected IllegalArgumentException. Within one test, the same error
 * collection is handed to every call, so errors pile up and each assertion covers every earlier
 * call in that test. The login helpers also replace the logged-in user held by the shared
 * authentication context, so that user is whoever the last helper call logged in.
 */
package it.com.tormevex.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.api.rapid.view.Column;
import com.atlassian.greenhopper.api.rapid.view.QuickFilter;
import com.atlassian.greenhopper.api.rapid.view.RapidViewCreationService;
import com.atlassian.greenhopper.api.rapid.view.StatisticsField;
import com.atlassian.greenhopper.api.rapid.view.Swimlane;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plugin test runner builds this class inside the running instance, which is how the
 * constructor receives live services rather than mocks.
 */
@RunWith(AtlassianPluginsTestRunner.class)
public class RapidViewCreationServiceTest
{
    /**
     * Read only by testCreateRapidViewInvalidFilter, which passes it as a saved filter id that the
     * logged-in user is not meant to be able to read.
     */
    private static final int FILTER_ID_THAT_ADMIN_CANT_SEE = 10200;
    private RapidViewCreationService rapidViewCreationService;
    private UserManager userManager;
    private SearchRequestService searchRequestService;
    private ConstantsManager constantsManager;
    private LoginService loginService;
    private JiraAuthenticationContext jiraAuthenticationContext;

    /**
     * Stores the six services supplied by the runner; the test holds no other state, and each test
     * builds its own users, errors and fixtures.
     */
    public RapidViewCreationServiceTest(RapidViewCreationService rapidViewCreationService, UserManager userManager, SearchRequestService searchRequestService, ConstantsManager constantsManager, LoginService loginService, JiraAuthenticationContext jiraAuthenticationContext)
    {

        this.rapidViewCreationService = rapidViewCreationService;
        this.userManager = userManager;
        this.searchRequestService = searchRequestService;
        this.constantsManager = constantsManager;
        this.loginService = loginService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Test
    public void testCreateRapidView() throws Exception {
        // The returned user comes back already authenticated and set as the context's logged-in
        // user.
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        // The rapid view id returned by the helper is ignored; only the error state is checked.
        createRapidView(user, errors);
        // Passing errors.toString() as the message makes a failing run print whatever messages the
        // service collected.
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Test
    public void testCreateRapidViewNoName() throws Exception {
        ApplicationUser user = getTester();
        SearchRequest savedFilter = getOwnedSavedFilter(user);
        ErrorCollection errors = getErrors();

        rapidViewCreationService.createNewRapidView(user, null, savedFilter.getId(), errors);
        assertTrue("Creating a rapid view without name should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testCreateRapidViewNoUser() throws Exception {
        ApplicationUser user = getTester();
        SearchRequest savedFilter = getOwnedSavedFilter(user);
        ErrorCollection errors = getErrors();

        try {
            rapidViewCreationService.createNewRapidView((ApplicationUser)null, "test", savedFilter.getId(), errors);
            // Assert.fail throws AssertionError, which the IllegalArgumentException catch below
            // does not intercept, so the test fails if the call returns normally.
            Assert.fail("Creating a rapid view without a user should have failed");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void testCreateRapidViewNoFilter() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        // -1 is passed as a filter id that no saved filter has, so the service must add an error
        // instead of creating a view.
        rapidViewCreationService.createNewRapidView(user, null, -1L, errors);
        assertTrue("Creating a rapid view without saved filter should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testCreateRapidViewInvalidFilter() throws Exception {
        // JUnit skips this test because of the @Ignore annotation.
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        rapidViewCreationService.createNewRapidView(user, "test", (long) FILTER_ID_THAT_ADMIN_CANT_SEE, errors);
        assertTrue("Creating a rapid view for a filter the user isn't allowed to see should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetStatusMappings() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        // The same error collection is reused, so any error from creation would also make the
        // assertion below fail.
        Long rapidViewId = createRapidView(user, errors);

        // Three columns covering five statuses, each status in exactly one column, which is the
        // valid shape the service should accept.
        List<Column> columns = getColumns();
        rapidViewCreationService.setStatusMappings(user, rapidViewId, columns, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatusMappingsNoUser() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        // Checked first so that a failure in creating the view is not mistaken for a failure of
        // the mapping call.
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Column> columns = getColumns();
        try {
            rapidViewCreationService.setStatusMappings((ApplicationUser)null, rapidViewId, columns, errors);
            Assert.fail("setting status mapping without a user should have failed");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatusMappingsNoView() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        List<Column> columns = getColumns();
        try {
            rapidViewCreationService.setStatusMappings(user, -1L, columns, errors);
            Assert.fail("setting status mapping without a rapid view should have failed");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatusMappingsViewNotPermitted() throws Exception {
        ApplicationUser tester = getAdmin();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(tester, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Column> columns = getColumns();
        rapidViewCreationService.setStatusMappings(tester, rapidViewId, columns, errors);
        assertTrue("Creating a status mapping against a rapid view the user doesn't own should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatusMappingsEmptyColumns() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Column> columns = new ArrayList<Column>();
        rapidViewCreationService.setStatusMappings(user, rapidViewId, columns, errors);
        assertTrue("Creating a status mapping without columns should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetStatusMappingsDuplicateStatuses() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Column> columns = new ArrayList<Column>();
        // The same Status instance goes into both columns below, so the status with id "1" is
        // mapped twice.
        Status open = constantsManager.getStatusObject("1");  // open
        columns.add(new Column("todo", statuses(open)));
        columns.add(new Column("todo2", statuses(open)));
        rapidViewCreationService.setStatusMappings(user, rapidViewId, columns, errors);
        assertTrue("Creating a status mapping without double-mapped statuses should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetQuickfilters() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<QuickFilter> quickFilters = getQuickFilters();
        rapidViewCreationService.setQuickFilters(user, rapidViewId, quickFilters, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Test
    public void testSetQuickfiltersNoUser() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<QuickFilter> quickFilters = getQuickFilters();
        rapidViewCreationService.setQuickFilters((ApplicationUser)null, rapidViewId, quickFilters, errors);
        assertTrue("setting quick filters without a user should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetQuickfiltersNoView() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        List<QuickFilter> quickFilters = getQuickFilters();
        rapidViewCreationService.setQuickFilters(user, -1L, quickFilters, errors);
        assertTrue("Creating quick filters against a non-existing rapid view should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetQuickfiltersViewNotPermitted() throws Exception {
        ApplicationUser user = getAdmin();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<QuickFilter> quickFilters = getQuickFilters();
        rapidViewCreationService.setQuickFilters(getTester(), rapidViewId, quickFilters, errors);
        assertTrue("Creating quick filters against a rapid view the user does not own should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetQuickfiltersViewNoFilters() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        rapidViewCreationService.setQuickFilters(user, rapidViewId, new ArrayList<QuickFilter>(), errors);
        assertTrue("Creating quick filters without quick filters should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetQuickfiltersBrokenJql() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<QuickFilter> quickFilters = new ArrayList<QuickFilter>();
        quickFilters.add(new QuickFilter("broken query", "nosuchfield = nosuchvalue", "broken query"));
        rapidViewCreationService.setQuickFilters(user, rapidViewId, quickFilters, errors);
        assertTrue("Creating quick filters with broken JQL should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetSwimlanes() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Swimlane> swimlanes = getSwimlanes();
        rapidViewCreationService.setSwimlanes(user, rapidViewId, swimlanes, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Test
    public void testSetSwimlanesNoUser() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Swimlane> swimlanes = getSwimlanes();
        rapidViewCreationService.setSwimlanes((ApplicationUser)null, rapidViewId, swimlanes, errors);
        assertTrue("setting swimlanes without a user should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetSwimlanesNoView() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        List<Swimlane> swimlanes = getSwimlanes();
        rapidViewCreationService.setSwimlanes(user, -1L, swimlanes, errors);
        assertTrue("Creating swimlanes against a non-existing rapid view should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetSwimlanesViewNotAllowed() throws Exception {
        ApplicationUser user = getAdmin();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Swimlane> swimlanes = getSwimlanes();
        rapidViewCreationService.setSwimlanes(getTester(), rapidViewId, swimlanes, errors);
        assertTrue("Creating swimlanes against a rapid view the user does not own should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetSwimlanesNoSwimlanes() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        rapidViewCreationService.setSwimlanes(user, rapidViewId, new ArrayList<Swimlane>(), errors);
        assertTrue("Creating swimlanes without actually providing any swimlanes should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetSwimlanesDuplicateDefaultLane() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Swimlane> swimlanes = getSwimlanes();
        rapidViewCreationService.setSwimlanes(user, rapidViewId, swimlanes, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        // set them again, this time the default lane already exists
        rapidViewCreationService.setSwimlanes(user, rapidViewId, swimlanes, errors);
        // Because the error collection is shared, this assertion covers creation and both
        // setSwimlanes calls, and it passes only if none of them added an error.
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Test
    public void testSetSwimlanesBrokenJql() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        List<Swimlane> swimlanes = new ArrayList<Swimlane>();
        swimlanes.add(new Swimlane("expedite", "nosuchfield = nosuchvalue"));
        swimlanes.add(new Swimlane("mine", "assignee = currentUser()"));
        rapidViewCreationService.setSwimlanes(user, rapidViewId, swimlanes, errors);
        assertTrue("Creating swimlanes with broken JQL should have raised errors", errors.hasAnyErrors());
    }

    @Test
    public void testSetStatisticsField() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        rapidViewCreationService.setStatisticsField(user, rapidViewId, StatisticsField.buildIssueCount(), errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatisticsFieldNoUser() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        try {
            rapidViewCreationService.setStatisticsField((ApplicationUser)null, rapidViewId, StatisticsField.buildIssueCount(), errors);
            Assert.fail("setting a statistics field without a user should have failed");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatisticsFieldNoView() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        try {
            rapidViewCreationService.setStatisticsField(user, -1L, StatisticsField.buildIssueCount(), errors);
            Assert.fail("Creating a statistics field against a non-existing rapid view should have failed");
        }
        catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatisticsFieldViewNotAllowed() throws Exception {
        ApplicationUser user = getAdmin();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        rapidViewCreationService.setStatisticsField(getTester(), rapidViewId, StatisticsField.buildIssueCount(), errors);
        assertTrue("Creating a statistics field on a rapid view the user does not own should have raised errors", errors.hasAnyErrors());
    }

    @Ignore("existing weakness")
    @Test
    public void testSetStatisticsFieldNoStatisticsField() throws Exception {
        ApplicationUser user = getTester();
        ErrorCollection errors = getErrors();

        Long rapidViewId = createRapidView(user, errors);
        assertFalse(errors.toString(), errors.hasAnyErrors());

        rapidViewCreationService.setStatisticsField(user, rapidViewId, null, errors);
        assertTrue("Creating a statistics field without providing a statistics field should have raised errors", errors.hasAnyErrors());
    }

    /**
     * Returns a new, empty collection on every call, so no test sees errors left over from another
     * test.
     */
    private SimpleErrorCollection getErrors()
    {
        return new SimpleErrorCollection();
    }

    /**
     * Returns the first filter the user owns, in the collection's iteration order, for use as a
     * rapid view's saved filter.
     */
    private SearchRequest getOwnedSavedFilter(ApplicationUser user)
    {
        Collection<SearchRequest> ownedFilters = searchRequestService.getOwnedFilters(user);
        // Asserting non-empty first makes a missing fixture fail with a clear assertion rather
        // than a NoSuchElementException from next().
        Assert.assertFalse(ownedFilters.isEmpty());

        return ownedFilters.iterator().next();
    }

    /**
     * Looks up the user named "test" and authenticates it with the password "test". It then makes
     * it the context's logged-in user and authenticates the context's current user again. The
     * instance must therefore hold a user "test" with that password who owns at least one saved
     * filter.
     */
    private ApplicationUser getTester()
    {
        ApplicationUser user = userManager.getUserByName("test");
        loginService.authenticate(user, "test");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "test");
        return user;
    }

    /**
     * Does the same as getTester for the user named "admin" with the password "admin", and
     * replaces whichever user was logged in before.
     */
    private ApplicationUser getAdmin()
    {
        ApplicationUser user = userManager.getUserByName("admin");
        loginService.authenticate(user, "admin");
        jiraAuthenticationContext.setLoggedInUser(user);
        loginService.authenticate(jiraAuthenticationContext.getUser(), "admin");
        return user;
    }

    /**
     * Creates a rapid view named "test" for the user's first owned filter and returns the id the
     * service gives back. Errors go into the caller's collection, so callers check it after
     * calling this helper.
     */
    private Long createRapidView(ApplicationUser user, ErrorCollection errors)
    {
        SearchRequest savedFilter = getOwnedSavedFilter(user);
        return rapidViewCreationService.createNewRapidView(user, "test", savedFilter.getId(), errors);
    }

    private List<Column> getColumns()
    {
        List<Column> columns = new ArrayList<Column>();
        Status open = constantsManager.getStatusObject("1");
        Status reopened = constantsManager.getStatusObject("4");
        Status inprogress = constantsManager.getStatusObject("3");
        Status resolved = constantsManager.getStatusObject("5");
        Status closed = constantsManager.getStatusObject("6");
        columns.add(new Column("todo", statuses(open, reopened)));
        columns.add(new Column("in progress", statuses(inprogress)));
        columns.add(new Column("done", statuses(resolved, closed)));
        return columns;
    }

    /**
     * Copies the arguments into an ArrayList because Arrays.asList alone returns a fixed-size list
     * backed by the array.
     */
    private List<Status> statuses(Status... statuses)
    {
        return new ArrayList<Status>(Arrays.asList(statuses));
    }

    /**
     * Two quick filters with valid JQL: issues assigned to the current user, and issues updated
     * within the last day, since "-1d" is a relative date in JQL.
     */
    private List<QuickFilter> getQuickFilters()
    {
        List<QuickFilter> quickFilters = new ArrayList<QuickFilter>();
        quickFilters.add(new QuickFilter("current user", "assignee = currentUser()", "current user"));
        quickFilters.add(new QuickFilter("recent", "updatedDate >= -1d", "recent"));
        return quickFilters;
    }

    /**
     * Two swimlanes with valid JQL, one matching Blocker priority and one matching the current
     * user's issues; the same list is reused by testSetSwimlanesDuplicateDefaultLane.
     */
    private List<Swimlane> getSwimlanes()
    {
        List<Swimlane> swimlanes = new ArrayList<Swimlane>();
        swimlanes.add(new Swimlane("expedite", "priority = Blocker"));
        swimlanes.add(new Swimlane("mine", "assignee = currentUser()"));
        return swimlanes;
    }
}
