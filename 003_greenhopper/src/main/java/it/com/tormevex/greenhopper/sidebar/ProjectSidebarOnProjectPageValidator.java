package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.webdriver.greenhopper.GreenHopperNavigator;

/**
 * Checks the sidebar where opening the project leads (its board, or its own page when it has none).
 */
public class ProjectSidebarOnProjectPageValidator extends AbstractProjectSidebarValidator<ProjectSidebarOnProjectPageValidator>
{
    public ProjectSidebarOnProjectPageValidator(CreatedProjectAndBoard projectAndBoard)
    {
        super(projectAndBoard);
    }

    public static ProjectSidebarOnProjectPageValidator startWithProject(CreatedProjectAndBoard projectAndBoard, GreenHopperNavigator navigator)
    {
        // Only the project key is used, so this works whether or not the project has a board.
        navigator.gotoProjectDefaultPage(projectAndBoard.project.key);
        // Bound after navigating. The project goes to the validator's constructor.
        return navigator.bind(ProjectSidebarOnProjectPageValidator.class, projectAndBoard);
    }
}
