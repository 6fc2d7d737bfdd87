/*
 * REST tests on who becomes board admin when a project and its board are created through the
 * welcome client, on restored test data. Each test builds a create-project request with a name,
 * key, lead and preset, sends it, then loads the edit model of the resulting board and checks the
 * keys in its board admins list. They expect a new project's lead to be added next to admin for
 * scrum, kanban and sample-data projects, a board added later to an existing project to get admin
 * only, and a lead who is already admin to be listed once. prepare creates fresh clients before
 * each test.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.BoardAdminsModel;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.integrationtesting.runner.restore.Restore;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.beans.HasPropertyWithValue.hasProperty;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsEqual.equalTo;

/**
 * Every test creates a project with key SP or KP, so each relies on that key being free in this
 * data.
 */
@Restore("test-data.zip")
public class AddProjectLeadAsBoardAdminTest extends AbstractGreenHopperRestTest {
    /**
     * Created per test in prepare from the shared environment data, not at field initialisation.
     */
    private ClientUtils clientUtils;
    private RapidViewConfigClient rapidViewConfigClient;
    private WelcomeClient welcomeClient;

    @Override
    @Before
    public void prepare() {
        clientUtils = new ClientUtils(jira.environmentData());
        rapidViewConfigClient = new RapidViewConfigClient(jira.environmentData());
        welcomeClient = new WelcomeClient(jira.environmentData());
    }

    @Test
    public void shouldAddProjectLeadAsBoardAdminWhenCreatingAScrumProject() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Scrum project")
                .withKey("SP")
                .withLead("abcd")
                .withPreset("scrum")
                .build();

        // When
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(createdProjectAndBoard.rapidView.id).body;

        // Each entry is a BoardAdmin object, not a string; the hasProperty matchers below read its
        // key through the JavaBeans getter.
        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        // A size of 2 together with both hasItem checks means the list holds exactly abcd and
        // admin, each once.
        Assert.assertThat(boardAdmins.size(), is(2));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("abcd"))));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }

    @Test
    public void shouldAddProjectLeadAsBoardAdminWhenCreatingAKanbanProject() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project")
                .withKey("KP")
                .withLead("abcd")
                .withPreset("kanban")
                .build();

        // When
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(createdProjectAndBoard.rapidView.id).body;

        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        Assert.assertThat(boardAdmins.size(), is(2));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("abcd"))));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }

    @Test
    public void shouldNotAddProjectLeadAsBoardAdminWhenCreatingABoardToExistingProject() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Scrum project")
                .withKey("SP")
                .withLead("abcd")
                .withPreset("scrum")
                .build();
        // Only creates the project; its own board is not the one examined below.
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // When
        Long boardId = clientUtils.createScrumBoard("Scrum board 2", new Long[]{createdProjectAndBoard.project.id});

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(boardId).body;

        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        // Only admin is listed, so the lead abcd is not added when a board is created for a
        // project that already exists.
        Assert.assertThat(boardAdmins.size(), is(1));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }
    
    @Test
    public void shouldAddProjectLeadAsBoardAdminWhenCreatingProjectWithSampleData() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project")
                .withKey("KP")
                .withLead("abcd")
                .withPreset("kanban")
                .withSampleData(true)
                .build();

        // When
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(createdProjectAndBoard.rapidView.id).body;

        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        // Sample data does not change the result: the lead abcd is still added next to admin.
        Assert.assertThat(boardAdmins.size(), is(2));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("abcd"))));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }

    @Test
    public void shouldNotAddExistingAdminsAgainWhenCreatingAProject() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project")
                .withKey("KP")
                .withLead("admin")
                .withPreset("kanban")
                .build();

        // When
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(createdProjectAndBoard.rapidView.id).body;

        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        // Here the lead is admin, so a size of 1 shows the same user was not added a second time.
        Assert.assertThat(boardAdmins.size(), is(1));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }
    
    @Test
    public void shouldNotAddExistingAdminsAgainWhenCreatingAProjectWithSampleData() {
        // Given
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withProjectName("Kanban project")
                .withKey("KP")
                .withLead("admin")
                .withPreset("kanban")
                .withSampleData(true)
                .build();

        // When
        CreatedProjectAndBoard createdProjectAndBoard = welcomeClient.putCreateProject(request).body;

        // Then
        RapidViewEditModel boardConfig = rapidViewConfigClient.getEditModel(createdProjectAndBoard.rapidView.id).body;

        List<BoardAdminsModel.BoardAdmin> boardAdmins = boardConfig.boardAdmins.userKeys;

        // The same single-entry result must hold when the project is also created with sample
        // data.
        Assert.assertThat(boardAdmins.size(), is(1));
        Assert.assertThat(boardAdmins, hasItem(hasProperty("key", equalTo("admin"))));
    }
}
