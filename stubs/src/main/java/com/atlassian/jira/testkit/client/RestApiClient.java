/*
 * Replacement, written for this suite, of the test-kit client's base of every REST client
 * (outside code that no registry serves). It sends real HTTP requests with the Jersey 1 client,
 * as the user set with loginAs (basic authentication), and maps the JSON answers with Gson.
 */
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.Errors;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.lang.reflect.Type;

public abstract class RestApiClient<T extends RestApiClient<T>>
{
    /** The JSON mapping shared by every client; dates travel as ISO-8601 text. */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private static final Client CLIENT = createClient();

    private static Client createClient()
    {
        final ClientConfig config = new DefaultClientConfig();
        config.getClasses().add(GsonJsonProvider.class);
        return Client.create(config);
    }

    protected final JIRAEnvironmentData environmentData;
    private String username;
    private String password;

    protected RestApiClient(JIRAEnvironmentData environmentData)
    {
        this.environmentData = environmentData;
        this.username = environmentData.getAdminUsername();
        this.password = environmentData.getAdminPassword();
    }

    @SuppressWarnings("unchecked")
    public T loginAs(String username)
    {
        return loginAs(username, username);
    }

    @SuppressWarnings("unchecked")
    public T loginAs(String username, String password)
    {
        this.username = username;
        this.password = password;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T anonymous()
    {
        this.username = null;
        this.password = null;
        return (T) this;
    }

    public JIRAEnvironmentData getEnvironmentData()
    {
        return environmentData;
    }

    /** The host's core REST API, {base}/rest/api/2. */
    protected WebResource createResource()
    {
        return base().path("rest").path("api").path("2");
    }

    /** The host's base URL, as the current user. */
    protected WebResource base()
    {
        return resourceRoot(environmentData.getBaseUrl().toExternalForm());
    }

    /** Any resource of the host, as the current user. */
    protected WebResource resourceRoot(String url)
    {
        final WebResource resource = CLIENT.resource(url);
        if (username != null)
        {
            resource.addFilter(new HTTPBasicAuthFilter(username, password));
        }
        return resource;
    }

    /** Runs the call; a non-2xx answer is returned with its parsed errors, not thrown. */
    protected Response<Void> toResponse(Method method)
    {
        return toResponse(method, (Type) Void.class);
    }

    protected <R> Response<R> toResponse(Method method, Class<R> bodyType)
    {
        return toResponse(method, (Type) bodyType);
    }

    @SuppressWarnings("unchecked")
    protected <R> Response<R> toResponse(Method method, Type bodyType)
    {
        final ClientResponse clientResponse = method.call();
        try
        {
            final int status = clientResponse.getStatus();
            // Jersey refuses to read the entity of a 204 answer.
            final String text = status != 204 && clientResponse.hasEntity() ? clientResponse.getEntity(String.class) : "";
            if (status >= 200 && status < 300)
            {
                final R body = bodyType == Void.class || text.isEmpty() ? null
                        : bodyType == String.class ? (R) text : (R) GSON.fromJson(text, bodyType);
                return new Response<>(status, null, body);
            }
            return new Response<>(status, parseErrors(text));
        }
        finally
        {
            clientResponse.close();
        }
    }

    /** Runs the call and gives the parsed body; a non-2xx answer throws with the host's errors. */
    protected <R> R call(Method method, Type bodyType)
    {
        final Response<R> response = toResponse(method, bodyType);
        if (response.statusCode < 200 || response.statusCode >= 300)
        {
            throw new UnexpectedResponseException(response);
        }
        return response.body;
    }

    protected void call(Method method)
    {
        call(method, Void.class);
    }

    protected static Errors parseErrors(String text)
    {
        try
        {
            final Errors errors = text.isEmpty() ? null : GSON.fromJson(text, Errors.class);
            return errors == null ? new Errors() : errors;
        }
        catch (JsonSyntaxException e)
        {
            // A page that is not JSON, such as a proxy's error page, keeps its text as the message.
            final Errors errors = new Errors();
            errors.errorMessages.add(text);
            return errors;
        }
    }

    /** A call whose answer was not 2xx, where the caller expects no failure. */
    public static class UnexpectedResponseException extends RuntimeException
    {
        public final Response<?> response;

        public UnexpectedResponseException(Response<?> response)
        {
            super("Unexpected answer from the host: " + response);
            this.response = response;
        }
    }

    /** One HTTP call of a client. */
    public interface Method
    {
        ClientResponse call();
    }
}
