package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;

import javax.inject.Inject;

/** Follows a self link the host gave and reads the entity there. */
public class SelfLinkClient extends AbstractAgileClient<SelfLinkClient>
{
    @Inject
    public SelfLinkClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * The caller names the type the body is read as. It should match the entity the self link
     * points to.
     */
    public <E> Response<E> getEntityFromSelfLink(String self, Class<E> entityType)
    {
        return toResponse(() -> get(selfResource(self)), entityType);
    }
}
