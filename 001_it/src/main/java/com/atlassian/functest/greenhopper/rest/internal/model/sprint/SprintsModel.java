package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** The sprints of a board. */
public class SprintsModel
{
    /**
     * Starts empty. Holds the sprints of the board named by rapidViewId.
     */
    public List<SprintModel> sprints = new ArrayList<>();
    public Long rapidViewId;
}
