/*
 * Integration tests for board REST endpoints: selector data, board configuration, the tool
 * sections shown for each board mode, and pluggable configuration tabs. Each test uses one
 * RapidBoardClient built in prepare against the restored data set, and takes board ids from
 * DefaultDataSet. The tool and tab tests check section counts, labels, rendered text and tab order
 * for specific boards. Both endpoints are also checked to answer not found for the unknown board
 * id 123456, and the tools endpoint is also checked for an anonymous caller.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.BoardConfigTab;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidViews;
import com.atlassian.functest.greenhopper.rest.internal.model.board.ToolSections;
import com.atlassian.greenhopper.dataset.DefaultDataSet;
import com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.google.gson.GsonBuilder;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.Matchers;
import org.hamcrest.core.IsNot;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link RapidBoardResource}
 */
@Restore("test-data.zip")
public class RapidBoardResourceTest extends AbstractGreenHopperRestTest
{

    /**
     * This is the first board id in the data set.
     * shouldNotReturnConfigTabIfItsConditionsAreNotFulfilled reads the same index and calls it the
     * kanban board.
     */
    public static final int BOARD_ID = DefaultDataSet.RAPID_VIEW_IDS[0].intValue();
    private RapidBoardClient rapidBoardClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
    }

    @Test
    public void testGetSelectorData() throws Exception
    {
        RapidViews selectorData = rapidBoardClient.getSelectorData().body;
        Assert.assertFalse(selectorData.rapidViews.isEmpty());
    }

    @Test
    public void testGetConfig() throws Exception
    {
        // The config is read for the ALL rapid view, and only the column list's non-emptiness is
        // asserted.
        RapidConfig config = rapidBoardClient.getConfig(DefaultDataSet.RapidViews.ALL.id).body;
        Assert.assertFalse(config.currentViewConfig.columns.isEmpty());
    }

    @Test
    public void testGetBoardTools() throws Exception
    {
        // Plan mode expects one section, while work and report modes each expect two, with
        // different first-section labels ("Custom tools" versus "Strange sections").
        ToolSections toolSections = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.getToolSections("plan", BOARD_ID));
        Assert.assertThat(toolSections.getSections(), Matchers.hasSize(1));
        toolSections = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.getToolSections("work", BOARD_ID));
        Assert.assertThat(toolSections.getSections(), Matchers.hasSize(2));
        Assert.assertThat(toolSections.getSections().get(0).getLabel(), Matchers.equalTo("Custom tools"));
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(toolSections);
        // The expected text embeds the board id and the mode, showing that the section content is
        // rendered per board and per mode.
        Assert.assertThat(json, Matchers.containsString("We are viewing a board "+ BOARD_ID +" in work mode"));
        Assert.assertThat(json, Matchers.containsString("/secure/RapidView.jspa?rapidView="+BOARD_ID));
        toolSections = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.getToolSections("report", BOARD_ID));
        Assert.assertThat(toolSections.getSections(), Matchers.hasSize(2));
        Assert.assertThat(toolSections.getSections().get(0).getLabel(), Matchers.equalTo("Strange sections"));
    }

    @Test
    public void testGetBoardToolsErrorHandling() throws Exception {
        // The anonymous caller gets not found even though the board exists. The admin caller gets
        // not found for the unknown id 123456.
        ResponseStatusCodeMatcher.assertNotFound(rapidBoardClient.anonymous().getToolSections("plan", BOARD_ID));
        ResponseStatusCodeMatcher.assertNotFound(rapidBoardClient.loginAs("admin").getToolSections("plan", 123456));
    }

    @Test
    public void shouldReturnsPluggedConfigTabs() throws Exception {
        // This is the fourth board in the data set, named scrumBoardId here. The first custom
        // tab's HTML includes this id, for example "CustomTabPanel 1 for board " followed by the
        // id and a full stop.
        final int scrumBoardId = DefaultDataSet.RAPID_VIEW_IDS[3].intValue();
        final String customTab1Html = "CustomTabPanel 1 for board " + scrumBoardId + ".";

        final BoardConfigTab customTab1 = new BoardConfigTab("custom-tab-panel-1", "Test Panel 1", customTab1Html);
        final BoardConfigTab customTab2 = new BoardConfigTab("custom-tab-panel-2", "Test Panel 2", "CustomTabPanel 2");

        final List<BoardConfigTab> boardConfigTabs = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.getConfigTabs(scrumBoardId)).getValues();
        // hasItems checks presence only. The next two assertions pin customTab1 as the first tab
        // and customTab2 as the last, comparing tabs with BoardConfigTab equality.
        Assert.assertThat(boardConfigTabs, Matchers.hasItems(customTab1, customTab2));
        Assert.assertThat(boardConfigTabs.get(0), Matchers.equalTo(customTab1));
        Assert.assertThat(boardConfigTabs.get(boardConfigTabs.size() - 1), Matchers.equalTo(customTab2));
    }

    @Test
    public void shouldNotReturnConfigTabIfItsConditionsAreNotFulfilled() {
        final BoardConfigTab customTab2 = new BoardConfigTab("custom-tab-panel-2", "Test Panel 2", "CustomTabPanel 2");

        // This is the same board as BOARD_ID. Tab 2 must be absent here, although it is present on
        // the scrum board in the test above.
        final int kanbanBoardId = DefaultDataSet.RAPID_VIEW_IDS[0].intValue();

        final List<BoardConfigTab> boardConfigTabs = ResponseStatusCodeMatcher.assertOk(rapidBoardClient.getConfigTabs(kanbanBoardId)).getValues();
        Assert.assertThat(boardConfigTabs, IsNot.not(Matchers.hasItem(customTab2)));
    }

    @Test
    public void shouldReturnsNotFoundIfBoardDoesNotExists() {
        // Uses the same unknown id, 123456, as the tool-section error test.
        ResponseStatusCodeMatcher.assertNotFound(rapidBoardClient.getConfigTabs(123456));
    }

}
