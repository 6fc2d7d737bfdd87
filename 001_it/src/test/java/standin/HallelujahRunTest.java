/*
 * Runs HallelujahServer and two HallelujahClient runs in one JVM over an ActiveMQ broker started
 * for this test. System properties point both sides at the broker and at a queue named for this
 * run. The clients run asynchronously and record each test they start. The server runs on the
 * calling thread under a class loader that limits its scan of "it". The recorded cases, the
 * server's run count and its failures are then compared with the cases JUnit lists for the two
 * test classes.
 */
package standin;

import com.atlassian.buildeng.hallelujah.jms.HallelujahBroker;

import it.com.tormevex.greenhopper.api.rest.sprint.SprintResourceTest;
import it.com.tormevex.greenhopper.runner.HallelujahClient;
import it.com.tormevex.greenhopper.runner.HallelujahServer;
import it.com.tormevex.greenhopper.util.JiraDateTimeUtilsTest;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;

/**
 * One server and two clients of the first commit on a broker of the test's own: the server hands out each
 * case of the test classes it finds, each case runs once on one client, and the server reports every result.
 */
public class HallelujahRunTest
{
    /**
     * The "it" classes the server's class scan sees: the runner itself, a test class that needs no host and one
     * whose cases fail against the stand-in.
     */
    private static final List<Class<?>> SEEN = List.of(HallelujahServer.class, HallelujahClient.class,
            JiraDateTimeUtilsTest.class, SprintResourceTest.class);

    @Test
    public void serverHandsOutEachCaseToOneClientAndCollectsEveryResult() throws Exception
    {
        final HostStandIn standIn = new HostStandIn(StandInRuns.BASE_URL).start();
        // Port 0 lets the system pick a free port. The real address is read back from the first
        // transport connector.
        final BrokerService broker = HallelujahBroker.start("tcp://localhost:0");
        System.setProperty("hallelujah.broker.url", broker.getTransportConnectors().get(0).getConnectUri().toString());
        // nanoTime gives each run a queue name of its own.
        System.setProperty("hallelujah.queue", "hallelujah.test." + System.nanoTime());
        System.setProperty("hallelujah.client.wait", "60");
        try
        {
            // Expected cases are taken from JUnit's own description of each class, passing cases
            // first, then failing.
            final List<String> passing = cases(JiraDateTimeUtilsTest.class);
            final List<String> failing = cases(SprintResourceTest.class);
            final List<String> expected = new ArrayList<>(passing);
            expected.addAll(failing);
            // Synchronized because both client threads add to it at once.
            final List<String> ranOnClients = Collections.synchronizedList(new ArrayList<>());
            final List<CompletableFuture<Result>> clients = new ArrayList<>();
            for (int i = 1; i <= 2; i++)
            {
                // supplyAsync without an executor runs each client on the common fork-join pool.
                clients.add(CompletableFuture.supplyAsync(() -> {
                    final JUnitCore core = new JUnitCore();
                    core.addListener(new RunListener()
                    {
                        @Override
                        public void testStarted(Description description)
                        {
                            // Recorded when a case starts, so a case that then fails still counts
                            // as run.
                            ranOnClients.add(description.getDisplayName());
                        }
                    });
                    return core.run(HallelujahClient.class);
                }));
            }

            // The server runs here while the clients already wait on the broker. Both clients are
            // joined only after it returns.
            final Result server = runServerSeeing(SEEN);
            // join rethrows a client's exception wrapped in CompletionException, failing the test.
            clients.forEach(CompletableFuture::join);

            // containsInAnyOrder needs each expected name exactly once, so a case run on both
            // clients fails this check.
            assertThat("each case ran once, on one client", ranOnClients, containsInAnyOrder(expected.toArray()));
            assertThat("the server reported every case", server.getRunCount(), is(expected.size()));
            // Only the SprintResourceTest cases may appear among the server's failures.
            assertThat("the server failed with the cases that need the host", failures(server), containsInAnyOrder(failing.toArray()));
        }
        finally
        {
            standIn.stop();
            broker.stop();
        }
    }

    private static List<String> cases(Class<?> testClass) throws InitializationError
    {
        // The children of a class description are its test methods. Each display name has the form
        // "method(class)".
        return new BlockJUnit4ClassRunner(testClass).getDescription().getChildren().stream()
                .map(Description::getDisplayName).collect(Collectors.toList());
    }

    private static List<String> failures(Result result)
    {
        return result.getFailures().stream().map(Failure::getDescription).map(Description::getDisplayName).collect(Collectors.toList());
    }

    /** Runs the server with a class loader whose scan of package "it" finds only the given classes. */
    private static Result runServerSeeing(List<Class<?>> classes) throws IOException
    {
        // Empty files whose paths mirror the class names. Only their names matter to the scan, for
        // example it/com/tormevex/greenhopper/runner/HallelujahServer.class.
        final Path root = Files.createTempDirectory("hallelujah-classes");
        for (Class<?> seen : classes)
        {
            final Path file = root.resolve(seen.getName().replace('.', '/') + ".class");
            Files.createDirectories(file.getParent());
            Files.createFile(file);
        }
        final ClassLoader parent = HallelujahRunTest.class.getClassLoader();
        final ClassLoader narrowed = new ClassLoader(parent)
        {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException
            {
                // Only the resource "it" is redirected to the temporary tree. Every other name
                // goes to the parent loader.
                return name.equals("it") ? Collections.enumeration(List.of(root.resolve("it").toUri().toURL())) : super.getResources(name);
            }
        };
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(narrowed);
        try
        {
            return new JUnitCore().run(HallelujahServer.class);
        }
        finally
        {
            // The previous loader is restored even if the server run throws.
            thread.setContextClassLoader(previous);
        }
    }
}
