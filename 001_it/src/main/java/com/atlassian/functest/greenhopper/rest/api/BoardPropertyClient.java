/*
 * Supplies the board resource that the property operations of the base class work under, so those
 * shared operations read and write a board's properties.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** The properties of a board, under {base}/rest/agile/1.0/board/{id}/properties. */
public class BoardPropertyClient extends AbstractPropertyClient<BoardPropertyClient>
{
    @Inject
    public BoardPropertyClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    @Override
    protected WebResource entity(long boardId)
    {
        // The id goes in as text, so board 42 gives the resource agile/.../board/42.
        return agileResource().path("board").path(String.valueOf(boardId));
    }
}
