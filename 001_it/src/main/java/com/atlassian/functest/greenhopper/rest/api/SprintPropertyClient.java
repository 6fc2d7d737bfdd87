/*
 * Supplies the sprint resource that the property operations of the base class work under, so those
 * shared operations read and write a sprint's properties.
 */
package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.sun.jersey.api.client.WebResource;

import javax.inject.Inject;

/** The properties of a sprint, under {base}/rest/agile/1.0/sprint/{id}/properties. */
public class SprintPropertyClient extends AbstractPropertyClient<SprintPropertyClient>
{
    @Inject
    public SprintPropertyClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    @Override
    protected WebResource entity(long sprintId)
    {
        // The id goes in as text, so sprint 42 gives the resource agile/.../sprint/42.
        return agileResource().path("sprint").path(String.valueOf(sprintId));
    }
}
