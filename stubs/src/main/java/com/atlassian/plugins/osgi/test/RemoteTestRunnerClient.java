/*
 * Replacement, written for this suite, of the plug-in test runner's client side (outside code
 * that no registry serves). Asks the host to run a test class in-process:
 * POST {base}/rest/testrunner/1.0/runtest/{className}[?method={methodName}] (admin basic
 * auth, no body) answers 200 with the JSON of HostTestResults.
 */
package com.atlassian.plugins.osgi.test;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

public class RemoteTestRunnerClient
{
    public static final String RUN_TEST_PATH = "/rest/testrunner/1.0/runtest/";

    private final JIRAEnvironmentData environmentData;

    public RemoteTestRunnerClient(JIRAEnvironmentData environmentData)
    {
        this.environmentData = environmentData;
    }

    /** Runs the whole class when methodName is null; IOException when the host doesn't answer 200. */
    public HostTestResults runTest(String className, String methodName) throws IOException
    {
        final String query = methodName == null ? "" : "?method=" + URLEncoder.encode(methodName, StandardCharsets.UTF_8);
        final URI uri = URI.create(environmentData.getBaseUrl().toExternalForm() + RUN_TEST_PATH + className + query);
        final String credentials = environmentData.getAdminUsername() + ":" + environmentData.getAdminPassword();
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(30))
                .header("Accept", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        final HttpResponse<String> response;
        try
        {
            response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the host at " + uri, e);
        }
        if (response.statusCode() != 200)
        {
            throw new IOException("The host answered " + response.statusCode() + " to POST " + uri + ": " + response.body());
        }
        return HostTestResults.fromJson(response.body());
    }
}
