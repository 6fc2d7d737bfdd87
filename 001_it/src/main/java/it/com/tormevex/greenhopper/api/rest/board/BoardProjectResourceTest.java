/*
 * Integration tests for the REST call that lists a board's projects, run against a restored empty
 * Jira data set. Each test builds projects, filters and boards through backdoor and client
 * helpers. It then calls getProjects on the board client, sometimes as user abcd, and checks the
 * returned page with matchers. The tests expect a project to count only when the board names it
 * outright: a scrum board created on it, or a positive project clause in the filter JQL. They also
 * expect only projects the caller may browse to appear. The private helpers turn string filter ids
 * into Long and create kanban boards from a filter.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateAdvancedRequest;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.util.json.JSONException;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.all;
import static com.atlassian.functest.greenhopper.rest.api.PageQueryParams.pagination;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEmptyPage;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isPage;
import static com.atlassian.jira.sharing.SharePermissionUtils.toJsonArray;
import static com.atlassian.jira.sharing.SharedEntity.SharePermissions.GLOBAL;
import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertThat;

@Restore ("empty-jira.zip")
public class BoardProjectResourceTest extends AbstractGreenHopperRestApiTest
{
    // Built in prepare from the environment data and used only by createBoard; the tests
    // themselves call the inherited rapidViewClient() instead.
    private RapidViewClient rapidViewClient;

    @Override
    @Before
    public void prepare()
    {
        // Runs the parent setup first, then builds the client; createBoard dereferences this
        // field, so it relies on prepare having run.
        super.prepare();
        rapidViewClient = new RapidViewClient(getEnvironmentData());
    }

    @Test
    public void shouldReturnOnlyExplicitBoards()
    {
        // Projects are created out of key order. The expected pair, BCD then CDE, follows only if
        // the result is sorted by key: from ABC, BCD, CDE, DEF, skip one and take two.
        Long project4Id = createProjectLedBy("admin", "DEF");
        Long project1Id = createProjectLedBy("admin", "ABC");
        Long project3Id = createProjectLedBy("admin", "CDE");
        Long project2Id = createProjectLedBy("admin", "BCD");

        Long boardId = clientUtils().createScrumBoard("board", project1Id, project2Id, project3Id, project4Id);

        PageJson<ProjectJsonBean> projectPage = assertOk(boardClient().getProjects(boardId, pagination(1, 2)));
        assertThat(projectPage, isPage(1L, 4L, 2, false, contains(isProject(project2Id), isProject(project3Id))));
    }

    @Test
    public void shouldReturnOnlyExplicitProjectsForBoardSimpleQuery()
    {
        Long project1Id = createProjectLedBy("admin", "ABC");

        // A single positive project clause is enough for ABC to count as tied to the board.
        String jql = "project IN (ABC)";
        Long filterId = createFilter("admin", jql, "simple");
        Long boardId = createBoard(filterId, "simple board");

        Response<PageJson<ProjectJsonBean>> projects = boardClient().getProjects(boardId, pagination(0, 1));
        PageJson<ProjectJsonBean> projectPage = assertOk(projects);
        assertThat(projectPage, isPage(0L, 1L, 1, true, contains(isProject(project1Id))));
    }

    @Test
    public void shouldReturnOnlyExplicitProjectsForBoard()
    {
        Long project1Id = createProjectLedBy("admin", "ABC");
        createProjectLedBy("admin", "CDE");
        createProjectLedBy("admin", "FGH");
        createProjectLedBy("admin", "IJK");

        // Only the IN clause names a project outright. The NOT IN clause also matches ABC and IJK,
        // but it adds nothing, so the total stays 1 even though the page could hold 2.
        String jql = "project IN (ABC) OR project NOT IN (CDE, FGH)";
        Long filterId = createFilter("admin", jql, "simple");
        Long boardId = createBoard(filterId, "simple board");

        Response<PageJson<ProjectJsonBean>> projects = boardClient().getProjects(boardId, pagination(0, 2));
        PageJson<ProjectJsonBean> projectPage = assertOk(projects);
        assertThat(projectPage, isPage(0L, 1L, 2, true, contains(isProject(project1Id))));
    }

    @Test
    public void emptyListOfProjectsIsReturnedWhenNoProjectIsExplicitRelatedWithAnyBoard()
    {
        String projectKey = "ABC";
        createProjectLedBy("admin", projectKey);

        clientUtils().createIssue("Story", projectKey, "name1");

        // The filter restricts by reporter and names no project, so the page must be empty
        // although the board shows the issue created in ABC.
        Long boardId = rapidViewClient().createScrumBoardWithFilter("reporter=admin", "admin");
        PageJson<ProjectJsonBean> projectPage = assertOk(boardClient().getProjects(boardId, PageQueryParams.all()));

        assertThat(projectPage, isEmptyPage(ProjectJsonBean.class));
    }

    @Test
    public void notFoundIsReturnedWhenProjectsAreRequestedFormBoardWhichDoesNotExist()
    {
        // The restored empty data set is expected to hold no board with this id.
        Long notExistingBoardId = 10000L;

        Response<PageJson<ProjectJsonBean>> projectsResponse = boardClient().getProjects(notExistingBoardId, all());

        assertNotFound(projectsResponse);
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard()
    {
        String projectKey = "ABC";
        createProjectLedBy("admin", projectKey);

        Long boardId = rapidViewClient().createBoardOnlyForAdmin(projectKey);

        // User abcd cannot see a board created only for admin, and the call answers 404 rather
        // than revealing the board.
        Response<PageJson<ProjectJsonBean>> projectsResponse = boardClient().loginAs("abcd").getProjects(boardId, all());

        assertNotFound(projectsResponse);
    }

    @Test
    public void emptyListOfProjectsIsReturnedWhenUserDoesNotHaveAccessToAtLeastOneProject()
    {
        String userProjectKey = "US";
        String adminProjectKey = "ADMIN";
        createProjectLedBy("abcd", userProjectKey);
        createProjectLedBy("admin", adminProjectKey);

        String jql = "project IN (" + adminProjectKey + ")";
        // The filter is shared globally so that abcd can still reach the board; only the project
        // access changes below.
        Long filterId = createGlobalFilter(jql);
        Long boardId = createBoard(filterId, "simple user board");

        // Removing the jira-users group from the Users role of ADMIN and adding admin as the only
        // actor takes away abcd's access to ADMIN, so the page for abcd is expected to be empty.
        backdoor().projectRoles().deleteGroup(adminProjectKey, "Users", "jira-users");
        backdoor().projectRoles().addActors(adminProjectKey, "Users", null, "admin");

        PageJson<ProjectJsonBean> projectPage = assertOk(boardClient().loginAs("abcd").getProjects(boardId, all()));

        assertThat(projectPage, isEmptyPage(ProjectJsonBean.class));
    }

    @Test
    public void OnlyProjectsWhichUserCanSeeShouldBeReturned()
    {
        String userProjectKey = "US";
        String adminProjectKey = "ADMIN";
        Long userProjectId = createProjectLedBy("abcd", "US");
        Long adminProjectId = createProjectLedBy("admin", "ADMIN");

        // Both projects are attached through the scrum board, but after the role change below only
        // US stays visible to abcd.
        Long boardId = clientUtils().createScrumBoard("board", adminProjectId, userProjectId);

        backdoor().projectRoles().deleteGroup("ADMIN", "Users", "jira-users");
        backdoor().projectRoles().addActors("ADMIN", "Users", null, "admin");

        PageJson<ProjectJsonBean> projectPage = assertOk(boardClient().loginAs("abcd").getProjects(boardId, all()));

        assertThat(projectPage, isPage(0L, 1L, 50, true, contains(isProject(userProjectId))));
    }

    @Test
    public void OnlyProjectsWhichUserCanSeeShouldBeReturnedEvenIfWhenGetProjectsFromCache()
    {
        String userProjectKey = "US";
        String adminProjectKey = "ADMIN";
        Long userProjectId = createProjectLedBy("abcd", "US");
        Long adminProjectId = createProjectLedBy("admin", "ADMIN");

        Long boardId = clientUtils().createScrumBoard("board", adminProjectId, userProjectId);

        backdoor().projectRoles().deleteGroup("ADMIN", "Users", "jira-users");
        backdoor().projectRoles().addActors("ADMIN", "Users", null, "admin");

        // The admin request comes first so that the board's projects are already worked out when
        // abcd asks. The second assertion checks that abcd's result is still cut down to what abcd
        // may see.
        PageJson<ProjectJsonBean> adminProjectPage = assertOk(boardClient().loginAs("admin").getProjects(boardId, all()));
        PageJson<ProjectJsonBean> userProjectPage = assertOk(boardClient().loginAs("abcd").getProjects(boardId, all()));

        assertThat(adminProjectPage, isPage(0L, 2L, 50, true, contains(isProject(adminProjectId), isProject(userProjectId))));
        assertThat(userProjectPage, isPage(0L, 1L, 50, true, contains(isProject(userProjectId))));
    }

    // Compares the bean id with projectId.toString(), so the match is on text. describeTo renders
    // the expectation as, for example, (id=10000).
    public static Matcher<ProjectJsonBean> isProject(final Long projectId)
    {
        return new TypeSafeMatcher<ProjectJsonBean>()
        {
            @Override
            protected boolean matchesSafely(ProjectJsonBean projectBean)
            {
                return projectId.toString().equals(projectBean.getId());
            }

            public void describeTo(Description description)
            {
                description.appendText(String.format("(id=%s)", projectId));
            }
        };
    }

    private Long createFilter(String username, String jql, String name)
    {
        // The backdoor returns the new filter id as a string; Long.valueOf throws
        // NumberFormatException if it is not numeric.
        String filterId = backdoor().searchRequests().createFilter(username, jql , name, name);
        return Long.valueOf(filterId);
    }

    private Long createBoard(Long filterId, String name)
    {
        // Creates a kanban board over the given filter through the field client. assertOk fails
        // the test unless the response is OK, then the new board id is read from the body.
        return assertOk(rapidViewClient.postCreateViewAdvanced(new CreateAdvancedRequest().filterId(filterId).name(name).methodology("KANBAN"))).id;
    }

    private Long createGlobalFilter(String jql)
    {
        try
        {
            // Passes the global permission set as JSON, so any user, including abcd, can use a
            // board built on this filter.
            String filterId = backdoor().searchRequests().createFilter("admin", jql , "Global Filter", "Global Filter",
            toJsonArray(GLOBAL.getPermissionSet()).toString());
            return Long.valueOf(filterId);
        }
        catch (JSONException e)
        {
            // toJsonArray declares JSONException; wrapping it unchecked keeps throws clauses out
            // of the calling tests.
            throw new RuntimeException(e);
        }

    }


}
