package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.configuration.RapidViewConfigClient;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreatePresetsRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.configuration.CreateResponse;
import com.atlassian.jira.pageobjects.config.EnableAnalytics;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

/**
 * Verifies the analytics events published when a kanban board's days-in-column setting is changed.
 * Before each test a blank instance is restored and a project is added. createBoard then makes a
 * board with a chosen starting setting and clears the recorded events, so only the later toggle is
 * seen. Turning the setting false to true must emit the "on" event with the board id, and true to
 * false must emit "off". Setting true again on a board already set to true must emit no "on"
 * event.
 */
public class BoardConfigDaysInColumnEventTest extends AbstractGreenHopperWebTest {

    @Inject
    private RapidViewClient rapidViewClient;

    @Inject
    private RapidViewConfigClient rapidViewConfigClient;

    private long projectId;

    @Before
    public void setUp() throws Exception {
        backdoor().restoreBlankInstance();
        // The returned project id is stored in the field and passed to createBoard by each test.
        projectId = backdoor().project().addProject("Test", "TST", "admin");
    }

    @Test
    @EnableAnalytics
    public void shouldPublishEventOnToggleOnDaysInColumnBoardConfig() {
        Long boardId = createBoard(projectId, false);
        rapidViewConfigClient.putShowDaysInColumnConfig(boardId, true);

        // The expected property map holds the board id as an int, so the Long is narrowed with
        // intValue.
        assertAnalyticsEvent("jira-software.board.config.days-in-column.on", ImmutableMap.of("boardId", boardId.intValue()));
    }

    @Test
    @EnableAnalytics
    public void shouldPublishEventOnToggleOffDaysInColumnBoardConfig() {
        Long boardId = createBoard(projectId, true);
        rapidViewConfigClient.putShowDaysInColumnConfig(boardId, false);

        assertAnalyticsEvent("jira-software.board.config.days-in-column.off", ImmutableMap.of("boardId", boardId.intValue()));
    }

    @Test
    @EnableAnalytics
    public void shouldNotPublishEventOnToggleDaysInColumnBoardConfigIfNotChanged() {
        Long boardId = createBoard(projectId, true);
        rapidViewConfigClient.putShowDaysInColumnConfig(boardId, true);

        // Only "on" events are counted here; the clear in createBoard means any match would come
        // from this test's put.
        int eventsAmount = getEventsAmount("jira-software.board.config.days-in-column.on");
        Assert.assertEquals(0, eventsAmount);
    }

    private Long createBoard(long projectId, boolean daysInColumnEnabled) {
        CreatePresetsRequest createPresetsRequest = new CreatePresetsRequest()
                .name("Board " + System.currentTimeMillis())
                .projectIds(new Long[] {projectId}).preset("kanban");
        Response<CreateResponse> result = this.rapidViewClient.postCreateViewPresets(createPresetsRequest);

        // The starting setting is applied before the clear, so any event from this put is
        // discarded; swapping these two lines would leave it to be matched by the tests.
        rapidViewConfigClient.putShowDaysInColumnConfig(result.body.id, daysInColumnEnabled);
        backdoor().analyticsEventsControl().clear();

        return result.body.id;
    }

    private int getEventsAmount(String name) {
        // Counts the events recorded under this name since the last clear.
        return backdoor().analyticsEventsControl().matchEvents(name).size();
    }
}
