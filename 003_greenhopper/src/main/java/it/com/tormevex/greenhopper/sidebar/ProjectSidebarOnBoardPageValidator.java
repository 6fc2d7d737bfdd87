/*
 * Opens the project's board with the navigator and binds this validator to that page, so the base
 * class's sidebar checks run against the board.
 */
package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;

/**
 * Checks the sidebar of the project's board page.
 */
public class ProjectSidebarOnBoardPageValidator extends AbstractProjectSidebarValidator<ProjectSidebarOnBoardPageValidator>
{
    public ProjectSidebarOnBoardPageValidator(CreatedProjectAndBoard projectAndBoard)
    {
        super(projectAndBoard);
    }

    public static ProjectSidebarOnBoardPageValidator startOnBoard(CreatedProjectAndBoard projectAndBoard, GreenHopperNavigator navigator)
    {
        navigator.gotoRapidBoard(projectAndBoard.rapidView.id, projectAndBoard.project.key);
        // The binder passes projectAndBoard to the constructor; the base class's @Init method then
        // binds the sidebar for the project's key.
        return navigator.bind(ProjectSidebarOnBoardPageValidator.class, projectAndBoard);
    }
}
