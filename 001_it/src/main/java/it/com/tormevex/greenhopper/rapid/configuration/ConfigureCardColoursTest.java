/*
 * Web test checking that the card colour settings of a board's configuration page open a colour
 * picker. Before each test it creates a scrum board over the empty project from the restored data
 * set, and after each test it deletes that board through the REST client. The test picks the
 * priority strategy, triggers the picker handler, then polls until the picker element shows.
 */
package it.com.tormevex.greenhopper.rapid.configuration;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.CardColorPane;
import com.atlassian.webdriver.greenhopper.page.RapidViewConfigurationPage;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.After;
import org.junit.Test;

@RestoreOnce ("test-data.zip")
public class ConfigureCardColoursTest extends AbstractGreenHopperWebTest
{
    @Inject private ClientUtils clientUtils;
    @Inject private RapidViewClient rapidViewClient;

    // Set in prepare and read by the test and by tearDown, so each test works on its own fresh
    // board.
    private long boardId;

    @Override
    public void prepare() {
        super.prepare();
        boardId = clientUtils.createScrumBoard("A board", new Long[] { DefaultDataSet.Projects.EMPTY_PROJECT_ID });
    }

    @After
    @Override
    public void tearDown()
    {
        super.tearDown();
        // Runs after the parent teardown, using the id stored by prepare.
        rapidViewClient.deleteView(boardId);
    }

    @Test
    public void testColorPickerIsBeingShownOnClick()
    {
        RapidViewConfigurationPage configurationPage = navigator.gotoConfigureBoard(boardId);
        CardColorPane cardColorPane = configurationPage.getTabs().getCardColorPane();

        // The priority strategy is selected before the handler is triggered, so the picker opens
        // under that strategy.
        cardColorPane.selectCardColorStrategy("priority");
        cardColorPane.triggerColorPickerHandler();

        // Polls the element's timed visibility instead of checking once, so the test waits for the
        // picker to appear.
        Poller.waitUntilTrue("Checks whether color picker is visible", cardColorPane.getColorPickerElement().timed().isVisible());
    }
}
