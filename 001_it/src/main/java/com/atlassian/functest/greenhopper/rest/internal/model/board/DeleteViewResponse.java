package com.atlassian.functest.greenhopper.rest.internal.model.board;

/** Answer of a board deletion. */
public class DeleteViewResponse
{
    /**
     * The id and name of the deleted board.
     */
    public Long id;
    public String name;
}
