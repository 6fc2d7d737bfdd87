/*
 * Shared base for public REST API tests, built from a board client logged in as admin, a PR
 * project led by admin, and a features client. Subclasses call setUp first, then
 * createDefaultBoard to fill boardId. createEpic relies on that order because it reads the epic
 * field ids from that board's configuration. setUp carries no @Before here, so a subclass must
 * annotate its override or call it itself.
 */
package it.com.tormevex.greenhopper.api.rest;

import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.internal.client.FeaturesClient;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidBoardClient;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidConfig;
import com.atlassian.functest.greenhopper.rest.internal.model.board.RapidGlobalConfig;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestApiTest;

public class AbstractPublicRestApiTest extends AbstractGreenHopperRestApiTest
{
    protected static final String BOARD_NAME = "default-test-scrum-board";
    protected static final String PROJECT_KEY = "PR";
    /**
     * Board id that the not-found tests use as a board expected not to exist.
     */
    protected static final long NON_EXISTING_BOARD_ID = 100000L;

    protected BoardClient boardClient;
    protected FeaturesClient featuresClient;

    protected Long projectId;
    /**
     * Stays null until createDefaultBoard runs.
     */
    protected Long boardId;

    public void setUp() throws Exception
    {
        boardClient = boardClient().loginAs("admin");
        projectId = createProjectLedBy("admin", PROJECT_KEY);
        featuresClient = new FeaturesClient(getEnvironmentData());
    }

    /**
     * Needs projectId from setUp; stores the new scrum board id for later requests and for
     * getEpicConfig.
     */
    protected final void createDefaultBoard()
    {
        boardId = clientUtils().createScrumBoard(BOARD_NAME, projectId);
    }

    protected IssueCreateResponse createEpic(String epicName, String projectKey, String... issueKeys)
    {
        // Epic label and link field ids come from the board configuration, so boardId must already
        // be set.
        final RapidGlobalConfig.EpicConfig epicConfig = getEpicConfig();
        IssueCreateResponse epic = clientUtils().createEpic(projectKey, epicName + " summary",
                epicConfig.getEpicLabelFieldId(), epicName);

        // With no issue keys the epic is created with nothing linked to it.
        if (issueKeys.length > 0)
        {
            for (String issueKey : issueKeys)
            {
                // Links each listed issue to the new epic through the epic link field, passed in
                // its long-form id; a key listed twice is linked twice.
                clientUtils().addIssueToEpic(issueKey,
                        RapidGlobalConfig.getLongFormFieldId(epicConfig.epicLinkFieldId), epic.key);
            }
        }
        return epic;
    }

    private RapidGlobalConfig.EpicConfig getEpicConfig()
    {
        // Reads the full rapid board config for boardId and keeps only its global epic section.
        RapidConfig config = new RapidBoardClient(getEnvironmentData()).getConfig(boardId).body;
        return config.globalConfig.epicConfig;
    }
}
