package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** Body of a move of issues into a sprint (or the backlog), ranked as the ids say. */
public class SprintRankRequest
{
    public Long sprintId;
    /**
     * The order here is the rank order the issues take. Starts empty.
     */
    public List<String> idOrKeys = new ArrayList<>();
    public boolean addToBacklog;
}
