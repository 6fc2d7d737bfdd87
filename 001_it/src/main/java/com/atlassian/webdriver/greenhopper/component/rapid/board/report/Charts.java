/*
 * Enum of board reports, each with the id the report URL and chart picker use, the display name
 * and description, and two flags for which board types offer it. forId maps picker ids back to
 * values, and the three list methods filter values by those flags in declaration order.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The reports of a board: the id report mode uses in its URL and selector, the name and the
 * description the reports pages show, and the kind of board that offers it.
 */
public enum Charts
{
    /**
     * Arguments are id, name, description, then the scrum and kanban flags; these first five are
     * scrum only.
     */
    BURNDOWN_CHART("burndownChart", "Burndown Chart", "Track the total work remaining", true, false),
    BURNUP_CHART("burnupChart", "Burnup Report", "Compare completed work against the total scope", true, false),
    SPRINT_REPORT("sprintRetrospective", "Sprint Report", "Understand the work completed or pushed back", true, false),
    VELOCITY_CHART("velocityChart", "Velocity Chart", "Track the amount of work completed", true, false),
    RELEASE_BURNDOWN("releaseBurndown", "Release Burndown", "Track the projected release date", true, false),
    /**
     * Both flags set: offered on scrum and kanban boards.
     */
    CUMULATIVE_FLOW_DIAGRAM("cumulativeFlowDiagram", "Cumulative Flow Diagram", "Shows the statuses of issues over time", true, true),
    CONTROL_CHART("controlChart", "Control Chart", "Shows the cycle time", true, true);

    private final String id;
    private final String name;
    private final String description;
    private final boolean onScrumBoard;
    private final boolean onKanbanBoard;

    Charts(String id, String name, String description, boolean onScrumBoard, boolean onKanbanBoard)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.onScrumBoard = onScrumBoard;
        this.onKanbanBoard = onKanbanBoard;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isAvailableOnScrumBoard()
    {
        return onScrumBoard;
    }

    public boolean isAvailableOnKanbanBoard()
    {
        return onKanbanBoard;
    }

    public static Charts forId(String id)
    {
        // Exact, case-sensitive match on id; null for an unknown or null id.
        return Arrays.stream(values()).filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    public static List<Charts> chartsAvailableOnScrumBoard()
    {
        // Every value has the scrum flag set, so this yields all seven charts.
        return Arrays.stream(values()).filter(c -> c.onScrumBoard).collect(Collectors.toList());
    }

    public static List<Charts> chartsAvailableOnKanbanBoard()
    {
        // Two values qualify: the cumulative flow diagram and the control chart.
        return Arrays.stream(values()).filter(c -> c.onKanbanBoard).collect(Collectors.toList());
    }

    public static List<Charts> chartsAvailableOnlyOnScrumBoard()
    {
        // Scrum true and kanban false leaves the five charts from burndown through release
        // burndown.
        return Arrays.stream(values()).filter(c -> c.onScrumBoard && !c.onKanbanBoard).collect(Collectors.toList());
    }
}
