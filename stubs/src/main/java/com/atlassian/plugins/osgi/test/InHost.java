/*
 * Replacement, written for this suite, of the host side of the plug-in test runner (outside code
 * that no registry serves): the services the host registers, by type, and the in-process run of a
 * test class that answers the runner's request (see RemoteTestRunnerClient).
 */
package com.atlassian.plugins.osgi.test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;

public final class InHost
{
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> INSIDE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private InHost()
    {
    }

    public static <T> void registerService(Class<T> type, T service)
    {
        SERVICES.put(type, service);
    }

    public static void unregisterAll()
    {
        SERVICES.clear();
    }

    static Object getService(Class<?> type)
    {
        final Object service = SERVICES.get(type);
        if (service == null)
        {
            throw new IllegalStateException("The host registers no service of type " + type.getName());
        }
        return service;
    }

    /** True on a thread that runs a test on the host's behalf. */
    static boolean isInside()
    {
        return INSIDE.get();
    }

    /** Runs the named class (only methodName, when not null) in this process, as the host does. */
    public static HostTestResults runTest(String className, String methodName)
    {
        final HostTestResults results = new HostTestResults();
        results.testClass = className;
        INSIDE.set(Boolean.TRUE);
        try
        {
            final Class<?> testClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            final AtlassianPluginsTestRunner runner = new AtlassianPluginsTestRunner(testClass);
            if (methodName != null)
            {
                runner.filter(Filter.matchMethodDescription(Description.createTestDescription(testClass, methodName)));
            }
            final RunNotifier notifier = new RunNotifier();
            notifier.addListener(new Recorder(results));
            runner.run(notifier);
        }
        catch (ClassNotFoundException | NoTestsRemainException e)
        {
            results.classFailure = result(null, HostTestResults.FAILED, e);
        }
        finally
        {
            INSIDE.remove();
        }
        return results;
    }

    private static HostTestResults.MethodResult result(String name, String status, Throwable e)
    {
        final HostTestResults.MethodResult result = new HostTestResults.MethodResult();
        result.name = name;
        result.status = status;
        if (e != null)
        {
            final StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            result.message = String.valueOf(e);
            result.trace = trace.toString();
        }
        return result;
    }

    private static class Recorder extends RunListener
    {
        private final HostTestResults results;

        Recorder(HostTestResults results)
        {
            this.results = results;
        }

        @Override
        public void testStarted(Description description)
        {
            results.methods.add(result(description.getMethodName(), HostTestResults.PASSED, null));
        }

        @Override
        public void testFailure(Failure failure)
        {
            record(failure, HostTestResults.FAILED);
        }

        @Override
        public void testAssumptionFailure(Failure failure)
        {
            record(failure, HostTestResults.IGNORED);
        }

        @Override
        public void testIgnored(Description description)
        {
            results.methods.add(result(description.getMethodName(), HostTestResults.IGNORED, null));
        }

        private void record(Failure failure, String status)
        {
            final String name = failure.getDescription().getMethodName();
            if (name == null)
            {
                results.classFailure = result(null, status, failure.getException());
                return;
            }
            results.methods.removeIf(m -> name.equals(m.name));
            results.methods.add(result(name, status, failure.getException()));
        }
    }
}
