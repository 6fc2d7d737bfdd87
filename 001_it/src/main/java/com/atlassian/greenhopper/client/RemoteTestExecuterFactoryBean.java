/*
 * Provides, as a Spring factory bean, a dynamic proxy of an executer interface whose method calls
 * each run one test in the host by name. The interface and the test class name must be set through
 * the setters before getObject is called. Each call builds fresh environment data and a remote
 * runner client, then turns the host's result into a pass, a skipped assumption or a failure.
 */
package com.atlassian.greenhopper.client;

import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.atlassian.plugins.osgi.test.AtlassianPluginsTestRunner;
import com.atlassian.plugins.osgi.test.HostTestResults;
import com.atlassian.plugins.osgi.test.RemoteTestRunnerClient;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.AssumptionViolatedException;
import org.springframework.beans.factory.FactoryBean;

/**
 * Makes an executer bean: each call of a test method asks the host, at host.base.url, to run the
 * method of the same name of testClassName in-process (POST
 * {base}/rest/testrunner/1.0/runtest/{testClassName}?method={name}), and fails with what
 * the host reports.
 */
public class RemoteTestExecuterFactoryBean<T> implements FactoryBean<T>
{
    private Class<T> executerInterface;
    private String testClassName;

    public void setExecuterInterface(Class<T> executerInterface)
    {
        this.executerInterface = executerInterface;
    }

    public void setTestClassName(String testClassName)
    {
        this.testClassName = testClassName;
    }

    @Override
    public Class<T> getObjectType()
    {
        return executerInterface;
    }

    @Override
    public T getObject()
    {
        // A new proxy on every call; arguments are ignored and the handler returns null, so
        // executer methods return void.
        return executerInterface.cast(Proxy.newProxyInstance(executerInterface.getClassLoader(), new Class<?>[] { executerInterface },
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                    {
                        // Object's own methods run on the factory bean, so toString, equals and
                        // hashCode describe the factory, not the proxy.
                        return method.invoke(this, args);
                    }
                    runInHost(method.getName());
                    return null;
                }));
    }

    private void runInHost(String testName)
    {
        final TestKitLocalEnvironmentData environmentData = new TestKitLocalEnvironmentData();
        final HostTestResults results;
        try
        {
            results = new RemoteTestRunnerClient(environmentData).runTest(testClassName, testName);
        }
        catch (IOException e)
        {
            // A transport error becomes an AssertionError that names the host's base URL.
            throw new AssertionError("The host at " + environmentData.getBaseUrl() + " did not run " + testClassName + "." + testName + ": " + e, e);
        }
        // The checks run in order: no result, a class-wide failure, skipped, then any status other
        // than passed.
        final HostTestResults.MethodResult result = results.get(testName);
        if (result == null)
        {
            throw AtlassianPluginsTestRunner.hostFailure("The host reported no result for " + testClassName + "." + testName, results.classFailure);
        }
        if (results.classFailure != null)
        {
            throw AtlassianPluginsTestRunner.hostFailure("Failed in the host for the class as a whole", results.classFailure);
        }
        if (HostTestResults.IGNORED.equals(result.status))
        {
            // Thrown as an assumption failure, so JUnit marks the test skipped rather than failed.
            throw new AssumptionViolatedException("Skipped in the host: " + result.message);
        }
        if (!HostTestResults.PASSED.equals(result.status))
        {
            throw AtlassianPluginsTestRunner.hostFailure("Failed in the host", result);
        }
    }
}
