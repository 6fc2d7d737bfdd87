package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;

/** Runs a first-commit test class with JUnit against the host's stand-in and keeps what the stand-in got. */
final class StandInRuns
{
    /** One free port for the whole test JVM, since the suite's framework reads the base URL once. */
    static final URL BASE_URL = baseUrl();

    private StandInRuns()
    {
    }

    private static URL baseUrl()
    {
        // The socket only picks a port and is closed before HostStandIn binds it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            // "/host" is the context path that calls() strips from each request path.
            final String url = "http://localhost:" + socket.getLocalPort() + "/host";
            // This is set when the class is initialised, before any test class reads the base URL.
            System.setProperty("host.base.url", url);
            return new URL(url);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static List<HostStandIn.Request> run(Request request) throws IOException
    {
        final HostStandIn standIn = new HostStandIn(BASE_URL).start();
        try
        {
            final Result result = new JUnitCore().run(request);
            System.out.println("[stand-in test] " + result.getRunCount() + " run, " + result.getFailureCount() + " failed");
            for (Failure failure : result.getFailures())
            {
                System.out.println("[stand-in test]   " + failure.getDescription() + ": " + failure.getMessage());
            }
        }
        finally
        {
            standIn.stop();
        }
        return standIn.requests();
    }

    /** "METHOD path" of each request, the context path taken off, e.g. "GET /rest/api/2/project". */
    static List<String> calls(List<HostStandIn.Request> requests)
    {
        // Every path must start with the context path: "/host/rest/api/2/project" gives
        // "/rest/api/2/project", and a shorter path makes substring throw.
        return requests.stream().map(r -> r.method + " " + r.path.substring(BASE_URL.getPath().length())).collect(Collectors.toList());
    }

    /** The bodies of the data-set restores the stand-in got, in order. */
    static List<String> restores(List<HostStandIn.Request> requests)
    {
        // The path must match exactly, so a restore URL with a query string is not counted.
        return requests.stream().filter(r -> r.method.equals("POST") && r.path.equals(BASE_URL.getPath() + "/rest/backdoor/1.0/restore"))
                .map(r -> r.body).collect(Collectors.toList());
    }

    static void assertRestored(List<HostStandIn.Request> requests, String dataSet)
    {
        // The name is matched with its quotes, so "test-data.zip" does not match
        // "my-test-data.zip".
        assertThat(restores(requests), hasItem(containsString("\"" + dataSet + "\"")));
    }
}
