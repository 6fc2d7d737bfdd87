/*
 * WebDriver tests that add each Agile gadget to its own new dashboard and check that configuration
 * changes take effect. Before the class, one scrum project with key SCM and sample data is created
 * through the welcome client. Each test calls createDashboardAndAddGadget, then
 * assertAddGadgetHappyPath turns the board name off in the first configuration, and
 * assertEditGadgetHappyPath reopens the configuration and turns it back on. That order matters:
 * the edit step proves a change from the saved hidden state to shown. The version report test
 * further expects the project's versions to be exactly VERSIONS.
 */
package it.com.tormevex.greenhopper.gadgets;

import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.WelcomeClient.CreateProjectRequest;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.pageobjects.pages.DashboardPage;
import com.atlassian.jira.webtest.webdriver.util.AUIBlanket;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.gadgets.AgileGadget;
import com.atlassian.webdriver.greenhopper.gadgets.AgileWallboardGadget;
import com.atlassian.webdriver.greenhopper.gadgets.SprintBurndownGadget;
import com.atlassian.webdriver.greenhopper.gadgets.SprintDaysRemainingGadget;
import com.atlassian.webdriver.greenhopper.gadgets.SprintHealthCheckGadget;
import com.atlassian.webdriver.greenhopper.gadgets.VersionReportGadget;
import com.atlassian.webdriver.greenhopper.gadgets.config.GadgetConfigPage;
import com.google.inject.Inject;

import it.com.tormevex.gadgets.pages.AddGadgetDialog;
import it.com.tormevex.gadgets.pages.Gadget;
import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.core.IsCollectionContaining.hasItems;
import static org.junit.Assert.assertThat;

/**
 * IT for various Agile Gadgets
 */
@RestoreOnce ( "empty-jira.zip" )
public class AgileGadgetsRenderingTest extends AbstractGreenHopperWebTest
{
    // Names the version report gadget is expected to list, checked both for count and membership.
    private static final String[] VERSIONS = { "Version 1.0", "Version 2.0", "Version 3.0" };

    // Static because the static @BeforeClass method uses it.
    @Inject
    private static WelcomeClient welcomeClient;

    @Inject
    private PageBinder pageBinder;

    @Inject
    private AUIBlanket auiBlanket;

    // Overwritten by each createDashboardAndAddGadget call, so it holds only the latest dashboard.
    private DashboardPage dashboardPage;

    // Runs once for the class, so all tests share the same project and board.
    @BeforeClass
    public static void setUp() throws Exception
    {
        createProjectAndBoard();
    }

    /*
        Agile Wallboard Gadget
    */

    @Test
    public void testAddAgileWallboardGadget() throws Exception
    {
        AgileWallboardGadget gadget = createDashboardAndAddGadget(AgileWallboardGadget.class, "Agile Wallboard Gadget");

        assertAddGadgetHappyPath(gadget);
        assertEditGadgetHappyPath(gadget);
    }


    /*
        Sprint Health Check Gadget
    */

    @Test
    public void testAddSprintHealthCheckGadget() throws Exception
    {
        SprintHealthCheckGadget gadget = createDashboardAndAddGadget(SprintHealthCheckGadget.class, "Sprint Health Gadget");

        assertAddGadgetHappyPath(gadget);
        assertEditGadgetHappyPath(gadget);
    }


    /*
        Version Report Gadget
    */

    @Test
    public void testAddVersionReportGadget() throws Exception
    {
        VersionReportGadget gadget = createDashboardAndAddGadget(VersionReportGadget.class, "Version Report");

        assertAddGadgetHappyPath(gadget);
        assertEditGadgetHappyPath(gadget);

        // Opens the configuration again only to read the versions offered there.
        Collection<String> versionNames = gadget.edit().getVersionNames();
        assertThat(versionNames, hasSize(VERSIONS.length));
        assertThat(versionNames, hasItems(VERSIONS));
    }


    /*
        Days Remaining in Sprint Gadget
    */

    @Test
    public void testAddDaysRemainingGadget() throws Exception
    {
        SprintDaysRemainingGadget gadget = createDashboardAndAddGadget(SprintDaysRemainingGadget.class, "Days Remaining in Sprint Gadget");

        assertAddGadgetHappyPath(gadget);
        assertEditGadgetHappyPath(gadget);
    }

    /*
        Sprint Burndown Gadget
    */

    @Test
    public void testAddSprintBurndownGadget() throws Exception
    {
        SprintBurndownGadget gadget = createDashboardAndAddGadget(SprintBurndownGadget.class, "Sprint Burndown Gadget");

        assertAddGadgetHappyPath(gadget);
        assertEditGadgetHappyPath(gadget);
    }


    /*
        Assertion Helpers
    */

    private void assertAddGadgetHappyPath(AgileGadget gadget)
    {
        // Binds the configuration shown right after the gadget is added.
        GadgetConfigPage config = gadget.bindConfigurationPage();

        config.setShowBoardName(false);
        config.saveConfig();

        // Waits for the saved config to render before checking that the board name is hidden.
        Poller.waitUntilTrue(gadget.hasRendered());
        Poller.waitUntilFalse(gadget.hasBoardNameDisplayed());
    }

    private void assertEditGadgetHappyPath(AgileGadget gadget)
    {
        // Opens the config through the gadget's edit action, which works only after the first
        // save.
        GadgetConfigPage config = gadget.edit();

        config.setShowBoardName(true);
        config.saveConfig();

        Poller.waitUntilTrue(gadget.hasRendered());
        Poller.waitUntilTrue(gadget.hasBoardNameDisplayed());
    }

    /*
        Data Helpers
    */

    private static void createProjectAndBoard()
    {
        // Builds a scrum-preset project with lead admin and sample data; the sample data is what
        // the version report test reads versions from.
        CreateProjectRequest request = welcomeClient
            .createProjectRequestBuilder()
            .withKey("SCM")
            .withProjectName("Scrum Project")
            .withPreset("scrum")
            .withLead("admin")
            .withSampleData(true)
            .build();

        // Fails setup straight away if project creation does not return OK.
        assertOk(welcomeClient.putCreateProject(request));
    }

    protected <G extends Gadget> G createDashboardAndAddGadget(Class<G> gadgetClass, String gadgetTitle)
    {
        // A new dashboard per gadget, titled after the gadget, keeps tests from seeing each
        // other's gadgets.
        Long dashboardId = backdoor().dashboard().createDashboard("admin", gadgetTitle, "description", null, true, true).getId();
        dashboardPage = pageBinder.navigateToAndBind(DashboardPage.class, dashboardId.intValue());

        AddGadgetDialog addGadgetDialog = dashboardPage.gadgets().openAddGadgetDialog();
        // Loads the full gadget list so that addGadget can find the title.
        addGadgetDialog.loadAllVisibleGadgets();
        addGadgetDialog.addGadget(gadgetTitle);

        addGadgetDialog.simpleClose();
        // Waits for the dialog's blanket to go before touching the page again.
        auiBlanket.waitUntilClosed();

        // Rebinds the page object so its gadget list includes the one just added.
        dashboardPage = pageBinder.bind(DashboardPage.class, dashboardId.intValue());

        // Looks up the gadget by the same title used to add it.
        return dashboardPage.gadgets().getByTitle(gadgetClass, gadgetTitle);
    }
}
