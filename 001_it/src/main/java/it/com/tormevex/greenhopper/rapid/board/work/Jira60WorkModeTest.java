/*
 * Browser tests cover the SCRUM board's create dialog when the new issue does not show on the
 * board. Before each test, prepare opens work mode, binds the board page and closes open flags.
 * One test follows the creation notice's add-to-sprint link and waits until the new issue is the
 * selected card. The other first empties the status mapping of the board's first column through
 * the REST config client and expects the notice to offer no add-to-sprint link.
 */
package it.com.tormevex.greenhopper.rapid.board.work;

import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.RapidViewEditModel;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.pageobjects.config.EnableAUIFlags;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.webtest.webdriver.util.AUIFlags;
import com.atlassian.webdriver.greenhopper.component.GlobalMessageHandler;
import com.atlassian.webdriver.greenhopper.component.IssueAddedNotification;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.WorkMode;
import com.atlassian.webdriver.greenhopper.dialog.jira.QuickCreateIssueDialog;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;
import com.google.common.collect.Lists;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.Test;

import static com.atlassian.greenhopper.dataset.ActiveSprintDataSet.RapidViews.SCRUM;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

/**
 * Encapsulate JIRA 6.0 feature tests here.
 */
@Restore ("active-sprint-data.zip")
@EnableAUIFlags
public class Jira60WorkModeTest extends AbstractGreenHopperWebTest
{
    // Work mode bound in prepare; its pool is read after the issue is added to the sprint.
    private WorkMode page;
    private RapidBoardPage board;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    @Inject
    private GlobalMessageHandler globalMessageHandler;

    @Inject
    private AUIFlags flags;

    // Runs the base setup first, then opens work mode and binds the board page that the tests use
    // to open the create dialog.
    @Override
    public void prepare()
    {
        super.prepare();
        page = prepareWorkMode(SCRUM.name, SCRUM.id);
        board = navigator.bind(RapidBoardPage.class);
        flags.closeAllFlags();
    }

    @Test
    public void testCreateIssueAndAddToSprint()
    {
        // create an issue and have it added to the sprint

        QuickCreateIssueDialog dialog = board.openCreateIssueDialog();
        dialog.setSummary("My New Issue");
        dialog.setIssueType("Story");
        dialog.submit();

        // The message is waited for but not dismissed; the notification is bound next, and its
        // link is read and clicked.
        globalMessageHandler.waitForSuccessMessage("has been created but is not currently visible");
        IssueAddedNotification notification = navigator.bind(IssueAddedNotification.class);
        assertThat(notification.containsAddToSprintLink(), is(true));

        // Get the key
        String issueKey = notification.getSingleIssueKey();
        // Then click the add to sprint link
        notification.clickAddToSprint();

        Pool pool = page.getPool();
        // Passes once the card that the add-to-sprint link brought onto the board is the selected
        // one.
        pool.waitUntilSelectedIssueIs(issueKey);
    }

    @Test
    public void testCreateIssueWhichIsNotMapped()
    {
        // The board's current configuration is fetched so that it can be written back with only
        // the first column changed.
        Response<RapidViewEditModel> editModel = rapidViewConfigClient.getEditModel(SCRUM.id);

        //This removes the statuses mapped on the first column.
        editModel.body.rapidListConfig.mappedColumns.get(0).mappedStatuses = Lists.newArrayList();
        // The edited column config is saved to the server before the dialog is opened, so the new
        // issue's status has no column on the board.
        rapidViewConfigClient.putRapidListConfig(editModel.body.rapidListConfig);

        QuickCreateIssueDialog dialog = board.openCreateIssueDialog();
        dialog.setSummary("My New Issue not mapped")
                .setIssueType("Story").submit();

        // Unlike the first test, this one dismisses the message before the notification is bound.
        globalMessageHandler.waitForSuccessMessageAndDismiss("has been created but is not currently visible");

        IssueAddedNotification notification = navigator.bind(IssueAddedNotification.class);
        // check that we do not have an add link to the sprint
        assertThat(notification.containsAddToSprintLink(), is(false));
    }

}
