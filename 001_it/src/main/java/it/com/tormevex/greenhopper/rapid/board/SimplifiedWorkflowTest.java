/*
 * Drives the board configuration page in a browser to check the simplified workflow of a board's
 * columns: adding statuses with a category, adding a duplicate status and adding a column with a
 * category. prepare() opens the configuration page of the ASD board if needed and binds it to the
 * shared page field. It then turns on a site dark feature and simplifies the workflow, so every
 * test finds the add-status button. Each test reads the status lozenge counts first, opens a
 * dialog, submits it, waits for the lozenge count to settle and then compares counts per category.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.testkit.client.restclient.SiteDarkFeaturesClient;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ColumnsPane;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigStatus;
import com.atlassian.webdriver.greenhopper.dialog.AddColumnDialog;
import com.atlassian.webdriver.greenhopper.dialog.AddStatusDialog;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * Tests run in name order and the data is restored only once for the class, so statuses made by
 * earlier tests stay on the board; for that reason each test compares against counts it reads
 * itself rather than fixed numbers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RestoreOnce("test-data.zip")
public class SimplifiedWorkflowTest extends AbstractGreenHopperWebTest
{
    /**
     * Set by prepare(); every test reads its columns pane from this page.
     */
    RapidViewConfigurationPage page;

    @BeforeClass
    public static void ensureLoggedOut()
    {
        logOut();
    }

    @Override
    public void prepare()
    {
        super.prepare();

        // If the browser is already on a configuration page, navigation is skipped and the current
        // page is bound as it is.
        if (!pageTypeDetector.isConfiguration())
        {
            navigator.gotoConfigureBoard(DefaultDataSet.RapidViews.ASD.id);
        }

        page = navigator.bind(RapidViewConfigurationPage.class);

        final SiteDarkFeaturesClient siteDarkFeaturesClient = new SiteDarkFeaturesClient(getEnvironmentData());
        siteDarkFeaturesClient.put("jira.issue.status.lozenge", true);

        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        // Simplifying here lets every test open the add status and add column dialogs, which need
        // a simplified workflow.
        columnsPane.trySimplifyWorkflow();
    }

    @Test
    public void testSimplifyWorkflow()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        // Calling it again on an already simplified workflow must still leave the add status
        // button showing.
        columnsPane.trySimplifyWorkflow();

        assertThat("Add status button should be now visible (i.e. workflow is simplified)",
                columnsPane.isAddStatusButtonVisible(),is(true));
    }

    @Test
    public void testAddStatusWithCategory()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        // The baseline is read before the dialog opens, so earlier tests that added NEW statuses
        // do not change the result.
        final int initialNewStatusCount = columnsPane.countStatusesOfType(ConfigStatus.Categories.NEW);
        final int initialTotalStatusCount = columnsPane.countStatuses();
        AddStatusDialog addStatusDialog = columnsPane.getAddStatusDialog();
        addStatusDialog.setNameField("test-status")
                .setCategoryField(ConfigStatus.Categories.NEW);
        addStatusDialog.submit();
        // Waiting for one more lozenge makes sure the new status is on the page before the
        // category count is read.
        columnsPane.waitForStatusLozengeCount(initialTotalStatusCount + 1);

        assertThat("1 status with category 'new' should be created",
                columnsPane.countStatusesOfType(ConfigStatus.Categories.NEW),
                equalTo(initialNewStatusCount + 1));
    }

    @Test
    public void testAddDuplicateStatus()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        final int initialNewStatusCount = columnsPane.countStatusesOfType(ConfigStatus.Categories.NEW);
        final int initialTotalStatusCount = columnsPane.countStatuses();

        AddStatusDialog addStatusDialog = columnsPane.getAddStatusDialog();
        addStatusDialog.setNameField("test-status-2")
                .setCategoryField(ConfigStatus.Categories.NEW)
                .submit();
        columnsPane.waitForStatusLozengeCount(initialTotalStatusCount + 1);
        addStatusDialog = columnsPane.getAddStatusDialog();
        // The name matches the status just created, so the dialog disables the category picker and
        // the test waits for that before submitting.
        addStatusDialog.setNameField("test-status-2")
                .waitUntilCategoryPickerIsDisabled()
                .submit();
        // The expected total is still initial + 1, because the second submit must not add a
        // lozenge.
        columnsPane.waitForStatusLozengeCount(initialTotalStatusCount + 1);

        assertThat("Only 1 new status should have been created (not two)",
                columnsPane.countStatusesOfType(ConfigStatus.Categories.NEW),
                equalTo(initialNewStatusCount + 1));
    }

    @Test
    public void testAddColumnWithCategory()
    {
        final ColumnsPane columnsPane = page.getTabs().getColumnsPane();
        final AddColumnDialog addColumnDialog = columnsPane.getAddColumnDialog();
        final int initialStatusCount = columnsPane.countStatuses();
        final int initialDoneCount = columnsPane.countStatusesOfType(ConfigStatus.Categories.COMPLETE);
        // Adding a column with a category must also create a status, so the wait below expects one
        // more status lozenge.
        addColumnDialog.setNameField("testcolumn")
                .setCategoryField(ConfigStatus.Categories.COMPLETE)
                .submit();
        columnsPane.waitForStatusLozengeCount(initialStatusCount + 1);


        assertThat("A status with category complete should have been created with the column",
                columnsPane.countStatusesOfType(ConfigStatus.Categories.COMPLETE),
                equalTo(initialDoneCount + 1));
    }
}
