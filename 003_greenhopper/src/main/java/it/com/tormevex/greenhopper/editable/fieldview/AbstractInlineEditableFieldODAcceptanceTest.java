/*
 * Shared JUnit base for browser tests of inline-editable fields in a board's issue detail view.
 * Once per class, setupAcceptanceTest builds REST clients from the injected product, creates a
 * scrum project with sample data and its board, then a sprint holding one new Bug issue; these
 * results live in static fields that subclasses read. Before each test the pointer is parked on
 * the page body, and configureVisibleFields lets a test replace the detail view's field list
 * through REST. After the class, tearDownAcceptanceTest removes the sprint, board and project it
 * made.
 */
package it.com.tormevex.greenhopper.editable.fieldview;

import com.atlassian.functest.greenhopper.rest.api.BoardIssueClient;
import com.atlassian.functest.greenhopper.rest.internal.client.AttachmentUploadClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.DetailViewFieldConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.jira.pageobjects.BaseJiraWebTest;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.LinkIssueClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.openqa.selenium.By;
import org.openqa.selenium.interactions.Actions;

/**
 * Used for setting up for the inline editing fields on the detail view panels.
 */
public abstract class AbstractInlineEditableFieldODAcceptanceTest extends BaseJiraWebTest
{

    @Inject
    private static WelcomeClient welcomeClient;
    @Inject
    private static SprintClient sprintClient;
    @Inject
    private static RapidViewClient rapidViewClient;
    @Inject
    private static JiraTestedProduct jiraTestedProduct;
    @Inject
    private static Backdoor backdoor;

    @Inject
    protected GreenHopperNavigator navigator;
    @Inject
    protected static ClientUtils clientUtils;
    @Inject
    private DetailViewFieldConfigClient detailViewFieldConfigClient;
    @Inject
    protected static AttachmentUploadClient attachmentUploadClient;
    @Inject
    protected GlobalMessageHandler globalMessageHandler;
    @Inject
    protected static AtlassianWebDriver webDriver;

    /**
     * These clients are built in setupAcceptanceTest from the product's environment data rather
     * than injected, so they stay null until that method has run.
     */
    protected static IssueClient issueClient;
    protected static LinkIssueClient linkIssueClient;
    protected static BoardIssueClient boardIssueClient;
    protected static RapidBoardClient rapidBoardClient;

    /**
     * Each is set once per class by setupAcceptanceTest and read by subclasses;
     * tearDownAcceptanceTest checks them to decide what to delete.
     */
    protected static CreatedProjectAndBoard createdProjectAndBoard;
    protected static SprintModel createdSprint;
    protected static IssueCreateResponse createdIssue;



    @BeforeClass
    public static void setupAcceptanceTest()
    {
        rapidBoardClient = new RapidBoardClient(jiraTestedProduct);
        boardIssueClient = new BoardIssueClient(jiraTestedProduct.environmentData());
        linkIssueClient = new LinkIssueClient(jiraTestedProduct.environmentData());
        issueClient = new IssueClient(jiraTestedProduct.environmentData());
        // Order matters here: createSprintAndIssue reads the board id and project key from
        // createdProjectAndBoard, so the project and board must exist first.
        createProjectAndBoard();
        createSprintAndIssue();
    }

    @Before
    public void prepare()
    {
        // Move the pointer onto the page body before each test.
        new Actions(webDriver)
                .moveToElement(webDriver.findElement(By.tagName("body")))
                .build()
                .perform();
    }

    @AfterClass
    public static void tearDownAcceptanceTest()
    {
        // A null project means setup stopped before anything was created, so nothing is deleted.
        // The sprint is checked on its own because setup may have stopped after the project was
        // made but before the sprint was.
        if (createdProjectAndBoard != null)
        {
            if (createdSprint != null)
            {
                // The sprint is deleted before the board, because the call takes the board id and
                // the board is removed on the next line.
                sprintClient.deleteSprint(createdSprint.id, createdProjectAndBoard.rapidView.id);
            }
            rapidViewClient.deleteView(createdProjectAndBoard.rapidView.id);
            backdoor.project().deleteProject(createdProjectAndBoard.project.key);
        }
    }

    /**
     * Clears every configured detail-view field, then adds back each id from fieldIds that the
     * board reports as available. Ids that are not available are skipped without error.
     */
    protected void configureVisibleFields(List<String> fieldIds)
    {
        removeAllFieldsInIssueDetailView();

        DetailViewFieldConfigClient.AvailableFieldsResponse availableFields = detailViewFieldConfigClient.getAvailableFields(
                createdProjectAndBoard.rapidView.id);

        Set<String> availableFieldIds = availableFields.fields.stream()
                .map(field -> field.fieldId)
                .collect(Collectors.toSet());

        // Ids are posted last to first. For example, [priority, versions, environment] is posted
        // as environment, then versions, then priority, while the plan-mode order test expects the
        // view to show them in the order given.
        Lists.reverse(fieldIds).stream().forEach(fieldId ->
                {
                    if (availableFieldIds.contains(fieldId))
                    {
                        ResponseStatusCodeMatcher.assertOk(detailViewFieldConfigClient.postAddField(createdProjectAndBoard.rapidView.id, fieldId));
                        // Removing the id means a duplicate in fieldIds is posted only once.
                        availableFieldIds.remove(fieldId);
                    }
                }
        );
    }

    private void removeAllFieldsInIssueDetailView()
    {
        DetailViewFieldConfigClient.ConfiguredFieldsResponse configuredFields = detailViewFieldConfigClient.getConfiguredFields(createdProjectAndBoard.rapidView.id);
        // Each configured field is deleted with its own request, keyed by the field's id; the
        // responses are not checked.
        configuredFields.currentFields.stream().forEach(field -> detailViewFieldConfigClient.deleteField(createdProjectAndBoard.rapidView.id, field.id));
    }

    private static void createProjectAndBoard()
    {
        WelcomeClient.CreateProjectRequest request = welcomeClient.createProjectRequestBuilder()
                .withKey("SCM")
                .withProjectName("Scrum Project")
                .withPreset("scrum")
                .withLead("admin")
                .withSampleData(true).build();

        // assertOk fails the class setup unless the create call succeeds, and its result becomes
        // the shared project and board.
        createdProjectAndBoard = ResponseStatusCodeMatcher.assertOk(welcomeClient.putCreateProject(request));
    }

    private static void createSprintAndIssue()
    {
        Response<SprintModel> response = sprintClient.createSprint(createdProjectAndBoard.rapidView.id, "Sprint name");
        createdSprint = response.body;
        // The issue is created in the new project and then added to the new sprint, so the tests
        // have one known issue to select.
        createdIssue = clientUtils.createIssue("Bug", createdProjectAndBoard.project.key, "summary");
        clientUtils.addIssuesToSprint(createdSprint.id, createdIssue.id);
    }
}
