package com.atlassian.webdriver.greenhopper.component.rapid.board.plan;

import org.openqa.selenium.By;

/**
 * The "Selected for development" column of the kanban backlog, shown above the backlog; the board
 * keeps it as a sprint, whose id the container carries.
 */
public class KanbanSelectedForDevelopmentContainer extends SprintContainer
{
    private static final String SELECTOR = ".ghx-backlog-container.js-marker-backlog-column";

    public KanbanSelectedForDevelopmentContainer()
    {
        // No id is known up front, so the inherited field stays null and getId reads the id from
        // the page instead.
        super(null);
    }

    @Override
    protected String containerSelector()
    {
        return SELECTOR;
    }

    @Override
    public Long getId()
    {
        // Throws NumberFormatException if data-sprint-id is missing or not a number.
        return Long.valueOf(elementFinder.find(By.cssSelector(SELECTOR)).getAttribute("data-sprint-id"));
    }

    @Override
    public String getSprintId()
    {
        return String.valueOf(getId());
    }
}
