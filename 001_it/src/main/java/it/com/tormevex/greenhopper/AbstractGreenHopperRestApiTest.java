/*
 * Gives REST API tests lazily built clients for boards, sprints, epics, issues, backlog, projects,
 * users, rapid views and self links, plus a helper that creates a project. Each accessor builds
 * its client from the inherited static getEnvironmentData on first call and caches it in an
 * instance field, so later calls on the same test object reuse one client. Subclasses should go
 * through the accessors, since the fields stay null until then.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.functest.greenhopper.UserController;
import com.atlassian.functest.greenhopper.rest.api.AgileIssueClient;
import com.atlassian.functest.greenhopper.rest.api.BacklogClient;
import com.atlassian.functest.greenhopper.rest.api.BoardClient;
import com.atlassian.functest.greenhopper.rest.api.EpicClient;
import com.atlassian.functest.greenhopper.rest.api.SelfLinkClient;
import com.atlassian.functest.greenhopper.rest.api.SprintClient;
import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.client.RapidViewClient;
import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.RandomStringUtils;

public class AbstractGreenHopperRestApiTest extends AbstractGreenHopperRestTest {

    private BoardClient boardClient;
    private SprintClient sprintClient;
    private EpicClient epicClient;
    private AgileIssueClient agileIssueClient;
    private BacklogClient backlogClient;
    private ProjectControl projectControl;
    private RapidViewClient rapidViewClient;
    private ClientUtils clientUtils;
    private SelfLinkClient selfLinkClient;
    private UserController userController;

    /**
     * Returns the id of the new project. A null projectKey is replaced with six random letters in
     * upper case, so a key such as "ABCDEF" gives the name "some project ABCDEF"; the leader name
     * is passed on as given.
     */
    protected Long createProjectLedBy(final String projectLeader, final String projectKey) {
        // firstNonNull's arguments are evaluated first, so a random key is generated even when one
        // is given, but it is used only when projectKey is null.
        String key = MoreObjects.firstNonNull(projectKey, RandomStringUtils.randomAlphabetic(6).toUpperCase());
        return projectControl().addProjectAndGetId("some project " + key, key, projectLeader);
    }

    /**
     * The client is created once per test object, and the unsynchronized null check assumes only
     * one thread uses that object.
     */
    protected BoardClient boardClient() {
        if (boardClient == null){
            boardClient = new BoardClient(getEnvironmentData());
        }
        return boardClient;
    }

    protected SprintClient sprintClient() {
        if (sprintClient == null){
            sprintClient = new SprintClient(getEnvironmentData());
        }
        return sprintClient;
    }

    protected EpicClient epicClient(){
        if(epicClient == null){
            epicClient = new EpicClient(getEnvironmentData());
        }
        return epicClient;
    }

    protected AgileIssueClient agileIssueClient(){
        if(agileIssueClient == null){
            agileIssueClient = new AgileIssueClient(getEnvironmentData());
        }
        return agileIssueClient;
    }

    protected BacklogClient backlogClient(){
        if(backlogClient == null){
            backlogClient = new BacklogClient(getEnvironmentData());
        }
        return backlogClient;
    }

    /**
     * createProjectLedBy also goes through this accessor, so a project created there uses the same
     * cached client.
     */
    protected ProjectControl projectControl(){
        if(projectControl == null){
            projectControl = new ProjectControl(getEnvironmentData());
        }
        return projectControl;
    }

    protected UserController userController(){
        if(userController == null){
            userController = new UserController(getEnvironmentData());
        }
        return userController;
    }

    protected RapidViewClient rapidViewClient(){
        if(rapidViewClient == null){
            rapidViewClient = new RapidViewClient(getEnvironmentData());
        }
        return rapidViewClient;
    }

    protected ClientUtils clientUtils(){
        if(clientUtils == null){
            clientUtils = new ClientUtils(getEnvironmentData());
        }
        return clientUtils;
    }

    protected SelfLinkClient selfLinkClient(){
        if(selfLinkClient == null){
            selfLinkClient = new SelfLinkClient(getEnvironmentData());
        }
        return selfLinkClient;
    }
}
