package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.page.RapidBoardPage;

import org.openqa.selenium.By;

/**
 * The board creation wizard: board type (scrum or kanban, empty or with sample data), then where
 * the board's issues come from (such as a new project), then the names.
 */
public class CreateBoardDialog extends AbstractGhDialog
{
    public CreateBoardDialog()
    {
        super("ghx-wizard-dialog");
    }

    public boolean isVisible()
    {
        // Read at once, without waiting; false while the wizard is hidden.
        return getDialog().isVisible();
    }

    public CreateBoardDialog chooseScrum()
    {
        return choose("scrum");
    }

    public CreateBoardDialog chooseKanban()
    {
        return choose("kanban");
    }

    public CreateBoardDialog chooseSampleScrum()
    {
        return choose("scrumSample");
    }

    public CreateBoardDialog chooseSampleKanban()
    {
        return choose("kanbanSample");
    }

    /** Creates the board on a new project rather than an existing project or filter. */
    public CreateBoardDialog chooseNewProjectAndBoard()
    {
        // The option a step offers must be visible, or the choice waits and fails.
        return choose("newProject");
    }

    public CreateBoardDialog enterProjectName(String projectName, String projectKey)
    {
        // The project name is typed first, since the key depends on it.
        setField(By.id("ghx-wizard-project-name"), projectName);
        final PageElement key = find(By.id("ghx-wizard-project-key"));
        // The key is filled in from the name; it is replaced once that has happened.
        Poller.waitUntilTrue(key.timed().isVisible());
        key.clear().type(projectKey);
        return this;
    }

    /** Finishes the wizard; the host opens the new board. */
    public RapidBoardPage complete()
    {
        // Submits the last step and waits for the wizard to close before binding the board.
        clickSubmit();
        waitUntilClosed();
        return pageBinder.bind(RapidBoardPage.class);
    }

    /** Clicks the option of the current step, then the step's next button when it has one. */
    private CreateBoardDialog choose(String option)
    {
        // Each option carries its name in data-wizard-option; waits for it to show.
        final PageElement choice = find(By.cssSelector("[data-wizard-option='" + option + "']"));
        Poller.waitUntilTrue(choice.timed().isVisible());
        choice.click();
        final PageElement next = find(By.cssSelector(".js-wizard-button-next"));
        // When the step shows no next button, only the option is clicked.
        if (next.isVisible())
        {
            next.click();
        }
        return this;
    }
}
