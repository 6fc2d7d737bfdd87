/*
 * Gives every REST client subclass the root of the boards resources and four helpers. Each helper
 * wraps a Jersey call in toResponse, together with the type the body should be parsed into. POST
 * and PUT send their body as JSON text with JSON content and accept types, while GET and DELETE
 * set only the accept type.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;

/**
 * The shared base of the suite's own REST clients: the boards plug-in's internal resources under
 * {base}/rest/greenhopper/1.0, and one short helper per HTTP method sending JSON bodies.
 */
public abstract class GreenHopperRestClient<T extends GreenHopperRestClient<T>> extends RestApiClient<T>
{
    protected GreenHopperRestClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /** {base}/rest/greenhopper/1.0 */
    protected WebResource gh()
    {
        return base().path("rest").path("greenhopper").path("1.0");
    }

    protected <R> Response<R> get(final WebResource resource, final Type bodyType)
    {
        return toResponse(() -> resource.accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class), bodyType);
    }

    protected <R> Response<R> post(final WebResource resource, final Object body, final Type bodyType)
    {
        // The body is serialised to a JSON string before sending, so maps and model objects travel
        // the same way.
        return toResponse(() -> json(resource).post(ClientResponse.class, toJson(body)), bodyType);
    }

    protected <R> Response<R> put(final WebResource resource, final Object body, final Type bodyType)
    {
        return toResponse(() -> json(resource).put(ClientResponse.class, toJson(body)), bodyType);
    }

    protected <R> Response<R> delete(final WebResource resource, final Type bodyType)
    {
        return toResponse(() -> resource.accept(MediaType.APPLICATION_JSON_TYPE).delete(ClientResponse.class), bodyType);
    }

    /** An id read from a JSON map: the host sends ids as numbers or as text. */
    protected static Long idOf(Object id)
    {
        // A number loses any fraction through longValue, so 10001.0 gives 10001. Text is parsed,
        // so "10001" gives 10001 and "abc" throws NumberFormatException. Null stays null.
        return id == null ? null : id instanceof Number ? Long.valueOf(((Number) id).longValue()) : Long.valueOf(String.valueOf(id));
    }

    private static WebResource.Builder json(WebResource resource)
    {
        return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
    }

    private static String toJson(Object body)
    {
        // A null body goes out as an empty JSON object, which the bodiless calls such as the
        // onboarding PUT depend on.
        return body == null ? "{}" : GSON.toJson(body);
    }
}
