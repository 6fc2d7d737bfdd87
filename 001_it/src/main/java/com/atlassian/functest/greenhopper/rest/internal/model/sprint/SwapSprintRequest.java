package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

/** Body of a sprint swap: the sprint that takes the other's place. */
public class SwapSprintRequest
{
    public Long sprintToSwapWith;

    /**
     * The body carries only the other sprint's id.
     */
    public static SwapSprintRequest swapWith(Long sprintId)
    {
        final SwapSprintRequest request = new SwapSprintRequest();
        request.sprintToSwapWith = sprintId;
        return request;
    }
}
