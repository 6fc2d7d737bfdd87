/*
 * Registers a mocked RankService with InHost and serves the runner's run-test path from an
 * in-process HttpServer. Its handler runs the named class through InHost.runTest and answers with
 * the results as JSON. The test points host.base.url at that server and runs ExampleWiredTest
 * three times: once passing, once failing on a class failure the handler adds, and once failing
 * with the server stopped. stopHost() restores the property, unregisters the services and stops
 * any server still running.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugins.osgi.test.HostTestResults;
import com.atlassian.plugins.osgi.test.InHost;
import com.atlassian.plugins.osgi.test.RemoteTestRunnerClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.mockito.Mockito;

/**
 * Does the host's part for ExampleWiredTest: registers a RankService, serves the runner's request
 * (POST {base}/rest/testrunner/1.0/runtest/{className}) on a free localhost port by running
 * the class in-process, and runs ExampleWiredTest through its runner against that address.
 */
public class ExampleWiredTestHostTest
{
    /**
     * Value from before the test, so stopHost() can put it back, or clear the property when there
     * was none.
     */
    private final String baseUrl = System.getProperty("host.base.url");
    private HttpServer host;
    /**
     * Null on the first run; once set, the handler attaches it to every response as the class's
     * failure.
     */
    private HostTestResults.MethodResult classFailure;

    @After
    public void stopHost()
    {
        if (baseUrl == null)
        {
            System.clearProperty("host.base.url");
        }
        else
        {
            System.setProperty("host.base.url", baseUrl);
        }
        InHost.unregisterAll();
        if (host != null)
        {
            host.stop(0);
        }
    }

    @Test
    public void runsExampleWiredTestInTheHost() throws Exception
    {
        final CustomField rankField = Mockito.mock(CustomField.class);
        final RankService rankService = Mockito.mock(RankService.class);
        Mockito.when(rankService.getDefaultRankField()).thenReturn(ServiceOutcome.ok(rankField));
        InHost.registerService(RankService.class, rankService);

        // Port 0 lets the system pick a free port, read back below to build host.base.url.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String path = "/host" + RemoteTestRunnerClient.RUN_TEST_PATH;
        host.createContext(path, exchange -> {
            final String query = exchange.getRequestURI().getQuery();
            // Only a query starting with method= selects one method; any other query, or none,
            // gives null. The part of the request path after the context path is taken as the
            // class name.
            final String method = query != null && query.startsWith("method=") ? query.substring("method=".length()) : null;
            final String className = exchange.getRequestURI().getPath().substring(path.length());
            final HostTestResults results = InHost.runTest(className, method);
            results.classFailure = classFailure;
            final byte[] body = results.toJson().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        System.setProperty("host.base.url", "http://localhost:" + host.getAddress().getPort() + "/host");

        final Result result = new JUnitCore().run(ExampleWiredTest.class);
        Assert.assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
        Assert.assertEquals(1, result.getRunCount());
        Mockito.verify(rankService).getDefaultRankField();

        // A failure the host reports for the class as a whole fails the run, though the method passed.
        classFailure = new HostTestResults.MethodResult();
        classFailure.message = "@AfterClass failed";
        final Result classFailed = new JUnitCore().run(ExampleWiredTest.class);
        Assert.assertEquals(1, classFailed.getFailureCount());
        Assert.assertTrue(classFailed.getFailures().get(0).getMessage().contains("@AfterClass failed"));

        // With the host gone, the wired test fails instead of passing.
        host.stop(0);
        // Nulled so stopHost() does not stop the server a second time.
        host = null;
        Assert.assertFalse(new JUnitCore().run(ExampleWiredTest.class).wasSuccessful());
    }
}
