/*
 * Supports webhook integration tests. Before each test it builds the project and webhook REST
 * clients and starts an in-process HTTP listener on a free port. A test registers webhooks that
 * point at that listener, triggers actions on the host, and then reads each posted payload as a
 * JSON object, in arrival order. The listener's handler thread puts request bodies on a blocking
 * queue, which the test thread polls with a timeout. After each test, every webhook registered
 * through registerWebHook is deleted and the listener is stopped. registerWebHook needs setUpTest
 * to have run first, because it reads the listener's URL.
 */
package com.atlassian.greenhopper.webhooks;

import com.atlassian.functest.greenhopper.rest.internal.client.ProjectControl;
import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpServer;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * The base of the webhook tests: each test gets a local HTTP listener, registers webhooks on the
 * host that call it, and reads the payloads the host sends.
 */
public abstract class AbstractWebHookTest extends AbstractGreenHopperRestTest
{
    /** How long to wait for the host's call. */
    private static final long WAIT_MS = TimeUnit.SECONDS.toMillis(10);

    protected ProjectControl projectControl;
    protected WebHookResponseTester responseTester;
    private WebHookClient webHookClient;
    /**
     * Holds the self URLs the host returned for each webhook this test registered, so teardown can
     * delete them.
     */
    private final List<String> registeredWebHooks = new ArrayList<>();

    @Before
    public void setUpTest()
    {
        projectControl = new ProjectControl(getEnvironmentData());
        webHookClient = new WebHookClient(getEnvironmentData());
        responseTester = WebHookResponseTester.start();
    }

    @After
    public void tearDownTest()
    {
        try
        {
            // Deletion results are not checked. The listener is still stopped in the finally block
            // when a delete throws.
            for (String self : registeredWebHooks)
            {
                webHookClient.delete(self);
            }
            registeredWebHooks.clear();
        }
        finally
        {
            if (responseTester != null)
            {
                responseTester.stop();
            }
        }
    }

    /** Registers a webhook for the events that calls this test's listener. */
    protected void registerWebHook(String... events)
    {
        // The name joins the events: events "sprint_started" and "sprint_closed" give
        // "webhook-sprint_started-sprint_closed".
        final Response<JsonObject> created = webHookClient.register("webhook-" + String.join("-", events), responseTester.getUrl(), events);
        Assert.assertEquals("The host refused the webhook: " + created, 201, created.statusCode);
        // Recorded only after the 201 assertion passes, so a refused registration leaves nothing
        // to delete.
        registeredWebHooks.add(created.body.get("self").getAsString());
    }

    /** The next payload the host sent; fails when none came in time. */
    protected JSONObject getWebhookResponseObject() throws JSONException
    {
        // Payloads come out in the order they arrived, and each call consumes one, so a test that
        // expects two events calls this twice. A null after the wait, or after an interrupt, fails
        // the assertion.
        final String data = responseTester.getResponseData();
        Assert.assertNotNull("No webhook call came within " + WAIT_MS + " ms", data);
        return new JSONObject(data);
    }

    /** Receives the host's webhook calls on a local port. */
    public static final class WebHookResponseTester
    {
        private final HttpServer server;
        /**
         * Shared by the server's handler thread, which adds bodies, and the test thread, which
         * polls them. The queue is unbounded, so an add never blocks the handler.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        private WebHookResponseTester(HttpServer server)
        {
            this.server = server;
        }

        public static WebHookResponseTester start()
        {
            try
            {
                // Without the property, the listener binds only the loopback interface. With it,
                // the listener binds every interface, so a host on another machine can reach it.
                // Port 0 lets the system pick a free port, which getUrl reads back.
                final InetSocketAddress address = System.getProperty("webhook.listener.host") == null
                        ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
                        : new InetSocketAddress(0);
                // A backlog of 0 means the system default.
                final HttpServer server = HttpServer.create(address, 0);
                final WebHookResponseTester tester = new WebHookResponseTester(server);
                // The root context takes every path, including the "/webhook" path that getUrl
                // advertises.
                server.createContext("/", exchange -> {
                    try
                    {
                        tester.received.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
                        // 204 with length -1 tells the server the reply has no body. The exchange
                        // is closed in the finally block even when reading the body throws.
                        exchange.sendResponseHeaders(204, -1);
                    }
                    finally
                    {
                        exchange.close();
                    }
                });
                server.start();
                return tester;
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot open the webhook listener", e);
            }
        }

        /** Where the host sends its calls; the listener's host name is "webhook.listener.host" (default localhost). */
        public String getUrl()
        {
            return "http://" + System.getProperty("webhook.listener.host", "localhost") + ":" + server.getAddress().getPort() + "/webhook";
        }

        /** The next payload, waiting up to the timeout; null when none came. */
        public String getResponseData()
        {
            try
            {
                return received.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag. The null result then fails the assertion in
                // getWebhookResponseObject.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        public void stop()
        {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /**
     * The host's webhook registry: POST {base}/rest/webhooks/1.0/webhook {"name","url","events":[..],"excludeBody":false}
     * -> 201 {"self":...}; DELETE self.
     */
    static final class WebHookClient extends RestApiClient<WebHookClient>
    {
        WebHookClient(JIRAEnvironmentData environmentData)
        {
            super(environmentData);
        }

        Response<JsonObject> register(String name, String url, String... events)
        {
            // ImmutableMap keeps insertion order, so the JSON fields appear as name, url, events,
            // excludeBody.
            final String body = GSON.toJson(ImmutableMap.of("name", name, "url", url, "events", List.of(events), "excludeBody", false));
            return toResponse(() -> base().path("rest").path("webhooks").path("1.0")
                    .path("webhook").type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                    .post(ClientResponse.class, body), JsonObject.class);
        }

        Response<Void> delete(String self)
        {
            // self is the URL taken from the register response.
            return toResponse(() -> resourceRoot(self).delete(ClientResponse.class));
        }
    }
}
