package com.atlassian.functest.greenhopper.rest.api;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/** The base of the public-API clients: resources under {base}/rest/agile/1.0, JSON in and out. */
public abstract class AbstractAgileClient<T extends AbstractAgileClient<T>> extends RestApiClient<T>
{
    protected AbstractAgileClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** {base}/rest/agile/1.0 */
    protected WebResource agileResource()
    {
        return base().path("rest").path("agile").path("1.0");
    }

    /** {base}/rest/greenhopper/1.0, the boards plug-in's own resources. */
    protected WebResource greenhopperResource()
    {
        return base().path("rest").path("greenhopper").path("1.0");
    }

    /** A self link the host gave, called as the current user. */
    protected WebResource selfResource(String self)
    {
        return resourceRoot(self);
    }

    /**
     * For generic replies: typeOf(PageJson.class, BoardJson.class) gives PageJson<BoardJson>, so
     * Gson fills the page's values as boards rather than as maps.
     */
    protected static Type typeOf(Type raw, Type... arguments)
    {
        return TypeToken.getParameterized(raw, arguments).getType();
    }

    protected static ClientResponse get(WebResource resource)
    {
        return resource.accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
    }

    protected static ClientResponse delete(WebResource resource)
    {
        return resource.accept(MediaType.APPLICATION_JSON_TYPE).delete(ClientResponse.class);
    }

    protected static ClientResponse post(WebResource resource, Object body)
    {
        return json(resource).post(ClientResponse.class, toJson(body));
    }

    protected static ClientResponse put(WebResource resource, Object body)
    {
        return json(resource).put(ClientResponse.class, toJson(body));
    }

    private static WebResource.Builder json(WebResource resource)
    {
        // Sends JSON and asks for JSON back.
        return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
    }

    /** A body given as text is sent as it is; anything else as its JSON. */
    private static String toJson(Object body)
    {
        // A String goes out unquoted, as ready JSON text. For example, the text abc is sent as
        // abc, not as "abc".
        return body instanceof String ? (String) body : GSON.toJson(body);
    }
}
