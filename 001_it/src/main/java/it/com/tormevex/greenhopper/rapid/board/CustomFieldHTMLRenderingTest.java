/*
 * Checks that HTML stored in custom fields is shown as rendered markup on board cards, both on the
 * board's work mode and inside a dashboard gadget frame, using restored data. prepare enables the
 * application option that allows custom field HTML after the base setup. Both tests finish with
 * the same shared assertion that two elements with fixed ids become visible.
 */
package it.com.tormevex.greenhopper.rapid.board;

import com.atlassian.greenhopper.dataset.CustomFieldHTMLDataSet;
import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.component.rapid.board.work.Pool;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;

@RestoreOnce("cfhtml-data.zip")
public class CustomFieldHTMLRenderingTest extends AbstractGreenHopperWebTest
{
    /**
     * Frame holding the board gadget on the home dashboard; the element ids below come from HTML
     * inside the restored custom field values.
     */
    private static final String WALLBOARD_GADGET_FRAME_ID = "gadget-10100";
    private static final String MULTISELECT_HTML_FIELD_ID = "customFieldXSSelement";
    private static final String PROGRESS_BAR_HTML_ID = "tt_dpb_graph_outer_CFHTML-1";

    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder finder;

    @Before
    @Override
    public void prepare()
    {
        super.prepare();
        backdoor().applicationProperties().setOption("jira.custom.field.html.enabled", true);
    }

    @Test
    public void testHTMLRenderedOnCardsInAgileGadget() throws Exception
    {
        // The handle is kept so the finally block can leave the gadget frame even when binding or
        // the assertion fails, returning the driver to the main document for later tests.
        final String mainWindow = webDriver.getWindowHandle();
        try
        {
            jira.gotoHomePage();  // dashboard
            webDriver.switchTo().frame(WALLBOARD_GADGET_FRAME_ID);
            pageBinder.bind(Pool.class);
            assertHTMLInCustomFieldsIsVisible();
        }
        finally
        {
            webDriver.switchTo().window(mainWindow);
        }
    }

    @Test
    public void testHTMLRenderedOnCardsOnAgileBoard() throws Exception
    {
        goToWorkMode(CustomFieldHTMLDataSet.RapidViews.CFHTML.id);
        assertHTMLInCustomFieldsIsVisible();
    }

    private void assertHTMLInCustomFieldsIsVisible()
    {
        // Conditions.and makes the poll wait until both elements are visible together, failing
        // with this message if that does not happen before the timeout.
        Poller.waitUntilTrue("Card didn't render HTML in custom field",
                Conditions.and(
                        finder.find(By.id(MULTISELECT_HTML_FIELD_ID)).timed().isVisible(),
                        finder.find(By.id(PROGRESS_BAR_HTML_ID)).timed().isVisible()
                ));
    }

}
