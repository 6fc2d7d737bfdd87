/*
 * Replacement, written for this suite, of the test-kit client's data-set restore (outside code
 * that no registry serves): asks the host to restore a data set it holds, by name, and waits for
 * the host's answer.
 */
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.ClientResponse;

import java.net.URL;
import java.util.Collections;

import javax.ws.rs.core.MediaType;

/**
 * POST restore {"name":"test-data.zip"} and POST restore/blank (no body) -> 204 once the host holds the data set.
 */
public class RestoreDataResources extends BackdoorControl<RestoreDataResources>
{
    public RestoreDataResources(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** Restores the named data sets, in order. */
    public void restore(String... dataSetNames)
    {
        for (String dataSetName : dataSetNames)
        {
            if (dataSetName == null || dataSetName.isEmpty())
            {
                throw new IllegalArgumentException("No data set named");
            }
            final String body = GSON.toJson(Collections.singletonMap("name", dataSetName));
            call(() -> createResource().path("restore").type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, body));
        }
    }

    public void restoreBlankInstance()
    {
        call(() -> createResource().path("restore").path("blank").post(ClientResponse.class));
    }

    /** A resource of the suite's classpath, such as "" for the root of the test resources. */
    public static URL getResourceUrl(String resourcePath)
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
            loader = RestoreDataResources.class.getClassLoader();
        }
        final URL url = loader.getResource(resourcePath);
        if (url == null)
        {
            throw new IllegalArgumentException("No resource on the classpath: '" + resourcePath + "'");
        }
        return url;
    }
}
