/*
 * Base for web tests that create issues. Before each test it creates a project with key CRT, led
 * by admin, when no project id is held yet. It then builds a scrum board over that project and
 * creates and starts a sprint on it, keeping the sprint for subclasses. After each test it deletes
 * the project by key. The nested dialog page object adds accessors for two picker fields inside
 * the create-issue dialog, and a submit that returns the same dialog type.
 */
package it.com.tormevex.greenhopper.rapid.issue;

import com.atlassian.functest.greenhopper.rest.internal.client.ClientUtils;
import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.functest.greenhopper.rest.internal.model.sprint.SprintModel;
import com.atlassian.jira.pageobjects.dialogs.quickedit.CreateIssueDialog;
import com.atlassian.webdriver.greenhopper.component.field.EditSprintPicker;
import com.atlassian.webdriver.greenhopper.component.field.EpicLinkPicker;

import it.com.tormevex.greenhopper.AbstractGreenHopperWebTest;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;

/**
 * Parent class for tests that requires ability to create issues with some cases
 */
public abstract class AbstractCreateIssueFormTest extends AbstractGreenHopperWebTest
{
    protected ProjectControl projectControl;
    protected Long createIssueProjectId;
    protected SprintModel sprint;

    private static final String CRT_PROJECT_KEY = "CRT";

    @Inject
    private ClientUtils clientUtils;

    private String sprintName = "Test Sprint";

    @Override
    @Before
    public void prepare()
    {
        super.prepare();
        // Rebuilt from the environment data on every prepare call, so subclasses can use it only
        // after prepare has run.
        this.projectControl = new ProjectControl(getEnvironmentData());
        //add project = Create Issue Test Project, lead = admin
        if (createIssueProjectId == null)
        {
            createIssueProjectId = projectControl.addProjectAndGetId("Create Issue Test Project", CRT_PROJECT_KEY, "admin");
        }
        // The board covers only the project just created; its id is used only to start the sprint
        // below.
        Long scrumBoardId = clientUtils.createScrumBoard("A Scrum Board", new Long[]{createIssueProjectId});
        sprint = clientUtils.createAndStartSprint(sprintName, scrumBoardId);
        // Appends "A" so that a later prepare call on this instance names its sprint differently,
        // e.g. "Test Sprint" becomes "Test SprintA".
        sprintName = sprintName + "A";
    }

    @Override
    @After
    public void tearDown()
    {
        // Deletes by the same key constant used at creation, before the parent's teardown runs.
        backdoor().project().deleteProject(CRT_PROJECT_KEY);
        super.tearDown();
    }

    public static final class CreateIssueDialogWithSprintSelector extends CreateIssueDialog
    {
        public CreateIssueDialogWithSprintSelector()
        {
            super(Type.ISSUE);
        }

        EditSprintPicker getSprintPicker()
        {
            // Binds the picker to the container with this id inside the dialog element, so the
            // lookup stays within this dialog.
            return binder.bind(EditSprintPicker.class, getDialogElement(), "js-customfield_10320-ss-container");
        }

        EpicLinkPicker getEpicLinkPicker()
        {
            return binder.bind(EpicLinkPicker.class, getDialogElement(), "js-customfield_10420-ss-container");
        }

        CreateIssueDialogWithSprintSelector submit()
        {
            // Passing this class keeps the result typed as this dialog, so callers can still reach
            // the pickers after submit.
            return super.submit(CreateIssueDialogWithSprintSelector.class);
        }
    }
}
