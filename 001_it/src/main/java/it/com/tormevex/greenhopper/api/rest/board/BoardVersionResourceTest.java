/*
 * Integration tests for the board versions REST endpoint. Before each test, a testkit
 * VersionClient is built from the environment data and a default board is created. Tests create
 * versions through createVersion, which can mark a version released with a follow-up update. They
 * then call boardClient.getVersions with paging or a released filter, or change permissions or
 * board filters first. Results are compared with the isVersion matcher on id, name and released,
 * or with the status helpers for 404 and 400.
 */
package it.com.tormevex.greenhopper.api.rest.board;

import com.atlassian.functest.greenhopper.rest.api.PageQueryParams;
import com.atlassian.functest.greenhopper.rest.api.bean.PageJson;
import com.atlassian.functest.greenhopper.rest.api.bean.VersionJson;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.testkit.client.restclient.Version;
import com.atlassian.jira.testkit.client.restclient.VersionClient;
import com.atlassian.jira.testkit.client.restclient.VersionMove;

import it.com.tormevex.greenhopper.api.rest.AbstractPublicRestApiTest;

import java.net.URI;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.dataset.EmptyJiraDataSet.DEFAULT_PERMISSION_SCHEME_ID;
import static com.atlassian.greenhopper.dataset.EmptyJiraDataSet.Roles.ADMINISTRATORS_ID;
import static com.atlassian.greenhopper.dataset.EmptyJiraDataSet.Roles.USERS_ID;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertBadRequest;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertNotFound;
import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isDateInEcmaFormat;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isEmptyPage;
import static com.atlassian.greenhopper.matchers.RestApiMatchers.isPage;
import static com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;

/**
 * Tests for resources implemented in {@link BoardVersionResource}.
 */
@Restore ("empty-jira.zip")
public class BoardVersionResourceTest extends AbstractPublicRestApiTest {

    // A new client is built for each test in setUp, so it always points at the current
    // environment.
    private VersionClient versionClient;

    @Before
    @Override
    public void setUp() throws Exception {
        // The client and the default board are set up only after the base setup has run.
        super.setUp();
        versionClient = new VersionClient(getEnvironmentData());
        createDefaultBoard();
    }

    // The version's fields are set one by one before creation. The page has a start of 0 and a
    // size of 1, so exactly the one version is expected.
    @Test
    public void returnedVersionsContainsRequiredFields() {
        //Given
        String name = "version one";
        String description = "some description";
        Version version = new Version();
        DateTime releaseDate = new DateTime(2015, 5, 5, 0, 0);
        version.projectId = projectId;
        version.name(name);
        version.description(description);
        version.releaseDate(releaseDate.toLocalDate());

        //When
        Long id = versionClient.create(version).id;

        //Then
        PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.pagination(0, 1)));
        // archived and released are expected to be false because neither was set. The release date
        // is checked only for ECMA date format, not for its value.
        assertThat(versionPage.getValues(), contains(allOf(
                hasProperty("id", equalTo(id)),
                hasProperty("projectId", equalTo(projectId)),
                hasProperty("name", equalTo(name)),
                hasProperty("description", equalTo(description)),
                hasProperty("archived", equalTo(false)),
                hasProperty("released", equalTo(false)),
                hasProperty("releaseDate", isDateInEcmaFormat())
        )));
    }

    // Four versions are created in order. A start of 1 and a size of 2 must give exactly the
    // second and third, in that order, since contains() checks order.
    @Test
    public void allVersionsWhichAreVisibleOnBoardAreReturnedWithPagination() {
        //Given
        createVersion("version one", projectId);
        Version version2 = createVersion("version two", projectId);
        Version version3 = createVersion("version three", projectId);
        createVersion("version four", projectId);

        //When
        PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.pagination(1, 2)));

        //Then
        assertThat(versionPage, isPage(1l, null, 2, false, contains(
                isVersion(version2),
                isVersion(version3)
        )));
    }

    @Test
    public void emptyListOfVersionsIsReturnedWhenThereAreNoVersionsForBoardProject() {
        //When
        final PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.all()));

        //Then
        assertThat(versionPage, isEmptyPage(VersionJson.class));
    }

    // The first version on the page is fetched again through its self link, and the two JSON
    // objects must be equal.
    @Test
    public void selfLinksWork() {
        //Given
        createVersion("version", projectId);

        //When
        PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.pagination(0, 1)));

        //Then
        VersionJson versionFromRest = versionPage.getValues().get(0);
        // This shows that the self URL points back at the same version.
        VersionJson versionFromSelf = assertOk(boardClient.getVersion(versionFromRest.getSelf()));
        assertThat(versionFromSelf, equalTo(versionFromRest));
    }

    @Test
    public void notFoundIsReturnedWhenVersionsAreRequestedFormBoardWhichDoesNotExist() {
        //When
        //Then
        assertNotFound(boardClient.getVersions(10000l, PageQueryParams.all()));
    }

    @Test
    public void notFoundIsReturnedWhenUserDoesNotHavePermissionToBoard() {
        //Given
        Long boardId = rapidViewClient().createBoardOnlyForAdmin("PR");

        //When
        //Then
        assertNotFound(boardClient.loginAs("abcd").getVersions(boardId, PageQueryParams.all()));
    }

    // The browse permission is moved from the users role to the administrators role in the default
    // scheme. A non-admin then gets 404 for the board's versions, while admin gets a non-empty
    // page.
    @Test
    public void onlyVersionsAreReturnedWhichUserIsAbleToSee() {
        //Given permission scheme
        backdoor().permissionSchemes().removeProjectRolePermission(DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, USERS_ID);
        backdoor().permissionSchemes().addProjectRolePermission(DEFAULT_PERMISSION_SCHEME_ID, BROWSE_PROJECTS, ADMINISTRATORS_ID);
        //and version
        createVersion("version", projectId);

        //when user is not "admin"
        //Then not found is returned
        assertNotFound(boardClient.loginAs("abcd").getVersions(boardId, PageQueryParams.all()));

        //when user is "admin"
        //then versions info is returned
        PageJson<VersionJson> adminPage = assertOk(boardClient.loginAs("admin").getVersions(boardId, PageQueryParams.all()));
        assertThat(adminPage, not(isEmptyPage(VersionJson.class)));
    }

    // With released=true, only the version created through the release path of createVersion may
    // come back.
    @Test
    public void releasedVersionsAreReturnedWhenFilterForReleaseIsTrue() {
        //Given
        final Version releasedVersion = createVersion("released version", projectId, true);
        createVersion("unreleased version", projectId, false);

        //When
        final PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.param("released", "true")));

        //Then
        assertThat(versionPage.getValues(), contains(isVersion(releasedVersion)));
    }

    // A released value that is not a boolean must fail the request with 400.
    @Test
    public void badRequestStatusIsReturnedWhenFilterForReleasedHasWrongValue() {
        //Given
        createVersion("released version", projectId, true);
        createVersion("unreleased version", projectId, false);

        //When
        //Then
        assertBadRequest(boardClient.getVersions(boardId, PageQueryParams.param("released", "something wrong")));
    }

    // With released=false, the released version is left out and only the unreleased one remains.
    @Test
    public void unreleasedVersionsAreReturnedWhenFilterForReleaseIsFalse() {
        //Given
        createVersion("released version", projectId, true);
        final Version unreleasedVersion = createVersion("unreleased version", projectId, false);

        //When
        final PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.param("released", "false")));

        //Then
        assertThat(versionPage.getValues(), contains(isVersion(unreleasedVersion)));
    }

    // The board filter names both projects by id, so versions from both must be returned. The
    // issue in PR is created after the versions.
    @Test
    public void resourceShouldReturnVersionsFromMultipleProjectsDefinedInJql() {
        //Given scrum board for two projects: ABC and BCD
        Long abcProject = createProjectLedBy("admin", "ABC");
        Long bcdProject = createProjectLedBy("admin", "BCD");
        Long boardId = rapidViewClient().createScrumBoardWithFilter("project in(" + abcProject + "," + bcdProject + ")", "admin");
        //Given version for each of them
        final Version versionForAbcProject = createVersion("version ABC", abcProject, false);
        final Version versionForBcdProject = createVersion("version BCD", bcdProject, false);
        //Given issue which belongs to board
        clientUtils().createIssue("Bug", "PR", "Summary");

        //When
        final PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.all()));

        //Then all versions should be returned
        assertThat(versionPage.getValues(), contains(
                isVersion(versionForAbcProject),
                isVersion(versionForBcdProject)
        ));
    }

    // The projects are created, and listed in the filter, as BCD before ABC. ABC's versions must
    // still come first, so the sort is by project name.
    @Test
    public void returnedVersionsShouldBeSortedByProjectNameAndThenBySequence() {
        //Given scrum board for two projects: ABC and BCD
        Long bcdProject = createProjectLedBy("admin", "BCD");
        Long abcProject = createProjectLedBy("admin", "ABC");
        Long boardId = rapidViewClient().createScrumBoardWithFilter("project in(" + bcdProject + "," + abcProject + ")", "admin");
        //Given version for each of them
        final Version versionForAbcProject1 = createVersion("version ABC1", abcProject, false);
        final Version versionForAbcProject2 = createVersion("version ABC2", abcProject, false);
        final Version versionForBcdProject = createVersion("version BCD", bcdProject, false);
        //and first version has sequence after second version
        versionClient.move(versionForAbcProject1.id.toString(), new VersionMove().after(URI.create(versionForAbcProject2.self)));

        //When
        final PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.all()));

        //Then all versions should be returned, first two for project ABC (sorted by sequence) and then for project BCD
        assertThat(versionPage.getValues(), contains(
                isVersion(versionForAbcProject2),
                isVersion(versionForAbcProject1),
                isVersion(versionForBcdProject)
        ));
    }

    // The filter does not name a project. The first call must return an empty page; once an issue
    // matching the filter exists, the version of projectId must appear.
    @Test
    public void resourceShouldReturnVersionsFromProjectsThatAreNotDefinedInBoardJqlButAreInIssuesWhichBelongsToBoard() {
        //Given Scrum board with filter which doesn't return any issue
        Long boardId = rapidViewClient().createScrumBoardWithFilter("reporter=admin", "admin");
        //Given version
        Version version = createVersion("version", projectId, false);
        //Given that board doesn't contain any version because filter doesn't return any issue
        PageJson<VersionJson> emptyVersionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.all()));
        assertThat(emptyVersionPage, isEmptyPage(VersionJson.class));

        //When
        clientUtils().createIssue("Bug", "PR", "Summary");
        PageJson<VersionJson> versionPage = assertOk(boardClient.getVersions(boardId, PageQueryParams.all()));

        //Then all versions should be returned
        assertThat(versionPage.getValues(), contains(
                isVersion(version)
        ));
    }

    // The two-argument form always creates an unreleased version.
    private Version createVersion(String name, Long projectId) {
        return createVersion(name, projectId, false);
    }

    // released must not be null, because the negation unboxes it and would throw. The flag is set
    // on the new version before creation.
    private Version createVersion(String name, Long projectId, Boolean released) {
        Version version = new Version();
        version.name(name);
        version.projectId = projectId;
        version.released(released);
        final Version createdVersion = versionClient.create(version);

        // An unreleased version is returned as created, with no further request.
        if (!released) {
            return createdVersion;
        }

        // For a released version, the flag is set again on the created object and sent with a PUT.
        // The returned object then carries released true for isVersion to compare.
        createdVersion.released(true);
        versionClient.putResponse(createdVersion);

        return createdVersion;
    }

    // Only id, name and released are compared, read as bean properties of VersionJson through
    // hasProperty. TypeSafeMatcher handles null and wrong types before matchesSafely is reached.
    public static Matcher<VersionJson> isVersion(final Version version) {
        return new TypeSafeMatcher<VersionJson>() {
            @Override
            protected boolean matchesSafely(VersionJson item) {
                return allOf(
                        hasProperty("id", equalTo(version.id)),
                        hasProperty("name", equalTo(version.name)),
                        hasProperty("released", equalTo(version.released))
                ).matches(item);
            }

            @Override
            public void describeTo(Description description) {
                // A failure message prints the same three fields that matchesSafely compares.
                description.appendText(String.format("(id=%s, name=%s, released=%s)", version.id, version.name, version.released));
            }
        };
    }
}
