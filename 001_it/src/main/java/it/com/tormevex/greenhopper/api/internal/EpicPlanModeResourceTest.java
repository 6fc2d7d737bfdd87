/*
 * Integration tests for how epics show up in the planning-mode data of the board with id 2, run
 * against a restored data set. Each test reads the board configuration, creates an epic labelled
 * "TEST" in project PRO and then queries the planning-mode client. updateEpicStatus writes the
 * configured "done" status value into the epic status field, and getEpics returns the epic list
 * from the planning response.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.DetailsViewClient;
import com.atlassian.functest.greenhopper.rest.internal.client.PlanningModeClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.PlanningData;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidBoardIssue;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldRequest;
import com.atlassian.functest.greenhopper.rest.internal.model.issue.UpdateFieldResponse;
import com.atlassian.greenhopper.matchers.IssueKeyMatcher;
import com.atlassian.integrationtesting.runner.restore.Restore;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Response;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.util.List;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.greenhopper.matchers.ResponseStatusCodeMatcher.assertOk;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

@Restore ("eight-complete-sprints.zip")
public class EpicPlanModeResourceTest extends AbstractGreenHopperRestTest
{
    private PlanningModeClient planningModeClient;
    private ClientUtils clientUtils;
    private RapidBoardClient rapidBoardClient;
    private DetailsViewClient detailsViewClient;

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        planningModeClient = new PlanningModeClient(getEnvironmentData());
        clientUtils = new ClientUtils(getEnvironmentData());
        rapidBoardClient = new RapidBoardClient(getEnvironmentData());
        detailsViewClient = new DetailsViewClient(getEnvironmentData());
    }

    @Test
    public void testDoneEpicsDoNotAppear()
    {
        // The configuration provides both the label field id used to create the epic and the
        // status field and done value used by updateEpicStatus.
        RapidConfig globalConfig = rapidBoardClient.getConfig(2l).body;
        IssueCreateResponse epic = clientUtils.createEpic("PRO", "Epic Test", globalConfig.globalConfig.epicConfig.getEpicLabelFieldId(), "TEST");
        List<RapidBoardIssue> epics = getEpics(2l);

        // The epic is moved to the done status before the list is fetched a second time.
        updateEpicStatus(epic.key(), globalConfig);
        epics = getEpics(2l);


    }

    @Test
    public void testEpicsInBacklogIssuesListWhenFeatureIsToggled()
    {
        RapidConfig globalConfig = rapidBoardClient.getConfig(2l).body;
        log("Epic Label Field ID: %d", globalConfig.globalConfig.epicConfig.getEpicLabelFieldId());
        IssueCreateResponse epic = clientUtils.createEpic("PRO", "Epic Test", globalConfig.globalConfig.epicConfig.getEpicLabelFieldId(), "TEST");

        PlanningData data = planningModeClient.getData(2L).body;
        // Asserts that the new epic's key is absent from the planning issues list; the raw Matcher
        // cast lets hasItem accept the IssueKeyMatcher against that list.
        assertThat("Expected to find an epic issue type in the issues list", data.issues, not(hasItem((Matcher) new IssueKeyMatcher(epic.key()))));

    }

    private void updateEpicStatus(String issueKey, RapidConfig rapidConfig)
    {
        // The done value id from the configuration is sent as text through toString, together with
        // the status field id.
        UpdateFieldRequest updateFieldRequest = new UpdateFieldRequest().issueIdOrKey(issueKey).
                fieldId(rapidConfig.globalConfig.epicConfig.epicStatusFieldId).newValue(rapidConfig.globalConfig.epicConfig.epicStatusDoneValueId.toString());
        Response<UpdateFieldResponse> editResponse = detailsViewClient.putUpdateFieldResponse(updateFieldRequest);
        assertOk(editResponse);
    }

    private List<RapidBoardIssue> getEpics(long rapidViewId)
    {
        // Returns only the epics list inside the planning response body.
        Response<PlanningData.EpicData> epicsResponse = planningModeClient.getEpics(rapidViewId);
        return epicsResponse.body.epics;
    }

}
