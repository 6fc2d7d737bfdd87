/*
 * Tests copying a board from the manage-boards page. prepare creates a new project with the kanban
 * preset and sample data through the welcome REST client. That call returns the project and its
 * board, and prepare then adds an assignee field to that board's card layout in work mode. The
 * test finds that board's row by name, copies it, and checks that the copy is named with a "Copy
 * of " prefix. It also checks that the copy has the admin user as board admin and keeps the added
 * card layout field.
 */
package it.com.tormevex.greenhopper.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.CardLayoutConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardLayoutPane;
import com.atlassian.webdriver.greenhopper.component.rapid.management.RapidViewListRow;
import com.atlassian.webdriver.greenhopper.page.ManageRapidViewsPage;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

@RestoreOnce ("test-data.zip")
public class CopyRapidViewTest extends AbstractGreenHopperWebTest
{
    // Used as the project name in the create request.
    private static final String PROJECT_AND_VIEW_NAME = "Kanban Project";

    @Inject
    private WelcomeClient welcomeClient;
    @Inject
    private CardLayoutConfigClient cardLayoutConfigClient;

    // Holds the project and board returned by the create call; the test reads the board's id and
    // name from it rather than assuming them.
    private CreatedProjectAndBoard createdProjectAndBoard;
    // The card layout field added in prepare; the copied board's card layout pane is checked for
    // this same entry.
    private RapidViewEditModel.CardLayoutFieldEntry addedCardLayoutField;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();

        // Data is restored only once per class but prepare runs before each test, so each extra
        // test method would run this create request with key "KAN" again.
        WelcomeClient.CreateProjectRequest request = welcomeClient
                .createProjectRequestBuilder()
                .withKey("KAN")
                .withProjectName(PROJECT_AND_VIEW_NAME)
                .withPreset("kanban")
                .withLead("admin")
                .withSampleData(true)
                .build();
        // assertOk's return value, the created project and board, is kept for the board's id and
        // name.
        createdProjectAndBoard = assertOk(welcomeClient.putCreateProject(request));

        // let's add a card layout field
        long currentRapidViewId = createdProjectAndBoard.rapidView.id;
        String modeName = RapidViewEditModel.CardLayoutFieldMode.WORK.getModeName();
        // The field is added to the work-mode card layout before copying, so the copy can be
        // checked for a setting that differs from the preset.
        addedCardLayoutField = assertOk(cardLayoutConfigClient.postAddField(currentRapidViewId, modeName, "assignee"));
    }

    @Test
    public void testCopyRapidViewFromManagePage()
    {
        ManageRapidViewsPage manageRapidViewsPage = navigator.gotoManageRapidViewsPage();
        assertThat("Could not bind table of views -- maybe there are no views?", manageRapidViewsPage.hasRapidViews(), is(true));

        // show all the rows
        if (manageRapidViewsPage.hasRecentRapidViews())
        {
            manageRapidViewsPage.showAllRapidViews();
        }

        String currentViewName = createdProjectAndBoard.rapidView.name;
        RapidViewListRow rapidViewRow = manageRapidViewsPage.getRapidViewList().getRowByViewName(createdProjectAndBoard.rapidView.name);

        assertThat("Should have found this view row", rapidViewRow, notNullValue());
        assertThat(currentViewName, notNullValue());

        // For a board named "X", the copy is expected to be named "Copy of X".
        String expectedRapidViewName = "Copy of " + currentViewName;
        RapidViewConfigurationPage rapidViewConfigurationPage = rapidViewRow.copy();
        assertThat("Name should have been changed when copying the rapid view", rapidViewConfigurationPage.getCurrentViewName(), equalTo(expectedRapidViewName));

        // The copy's board admins are expected to be the admin user, shown as display name
        // followed by username in parentheses.
        String expectedAdmins = "admin (admin)";
        assertThat("Board admins should be set when copying the rapid view", rapidViewConfigurationPage.getCurrentViewAdmins(), equalTo(expectedAdmins));

        final CardLayoutPane cardLayoutPane = rapidViewConfigurationPage.getTabs().getCardLayoutPane();
        // Poller waits until the condition becomes true, giving the card layout pane time to load
        // before the test fails.
        Poller.waitUntilTrue("Should have card layout config field", cardLayoutPane.hasCardLayoutField(addedCardLayoutField));
    }
}
