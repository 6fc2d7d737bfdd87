/*
 * Replacement, written for this suite, of the plug-in test runner (outside code that no registry
 * serves). Outside the host it asks the host at host.base.url to run the class in-process (see
 * RemoteTestRunnerClient) and reports each method's result; a host that doesn't answer fails every
 * method. Inside the host (see InHost) it builds one test instance through its constructor from
 * the services registered for each parameter type, and runs it with JUnit; @BeforeClass and
 * @AfterClass may then be instance methods.
 */
package com.atlassian.plugins.osgi.test;

import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.internal.runners.statements.RunBefores;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestClass;

public class AtlassianPluginsTestRunner extends Runner implements Filterable
{
    private final Class<?> testClass;
    private final List<Description> children = new ArrayList<>();
    private Filter filter = Filter.ALL;

    public AtlassianPluginsTestRunner(Class<?> testClass)
    {
        this.testClass = testClass;
        for (FrameworkMethod method : new TestClass(testClass).getAnnotatedMethods(Test.class))
        {
            children.add(Description.createTestDescription(testClass, method.getName(), method.getAnnotations()));
        }
    }

    @Override
    public Description getDescription()
    {
        final Description description = Description.createSuiteDescription(testClass);
        children.forEach(description::addChild);
        return description;
    }

    @Override
    public void filter(Filter filter) throws NoTestsRemainException
    {
        this.filter = this.filter.intersect(filter);
        children.removeIf(child -> !filter.shouldRun(child));
        if (children.isEmpty())
        {
            throw new NoTestsRemainException();
        }
    }

    @Override
    public void run(RunNotifier notifier)
    {
        if (InHost.isInside())
        {
            runInHost(notifier);
        }
        else
        {
            runRemotely(notifier);
        }
    }

    private void runInHost(RunNotifier notifier)
    {
        try
        {
            final InHostClassRunner runner = new InHostClassRunner(testClass);
            runner.filter(filter);
            runner.run(notifier);
        }
        catch (InitializationError e)
        {
            e.getCauses().forEach(cause -> notifier.fireTestFailure(new Failure(getDescription(), cause)));
        }
        catch (NoTestsRemainException e)
        {
            notifier.fireTestFailure(new Failure(getDescription(), e));
        }
    }

    private void runRemotely(RunNotifier notifier)
    {
        final TestKitLocalEnvironmentData environmentData = new TestKitLocalEnvironmentData();
        final String onlyMethod = children.size() == 1 ? children.get(0).getMethodName() : null;
        HostTestResults results = null;
        AssertionError unanswered = null;
        try
        {
            results = new RemoteTestRunnerClient(environmentData).runTest(testClass.getName(), onlyMethod);
        }
        catch (IOException | RuntimeException e)
        {
            unanswered = new AssertionError("The host at " + environmentData.getBaseUrl() + " did not run "
                    + testClass.getName() + ": " + e, e);
        }
        for (Description child : children)
        {
            if (child.getAnnotation(Ignore.class) != null)
            {
                notifier.fireTestIgnored(child);
                continue;
            }
            final HostTestResults.MethodResult result = results == null ? null : results.get(child.getMethodName());
            if (result != null && HostTestResults.IGNORED.equals(result.status))
            {
                notifier.fireTestIgnored(child);
                continue;
            }
            notifier.fireTestStarted(child);
            if (unanswered != null)
            {
                notifier.fireTestFailure(new Failure(child, unanswered));
            }
            else if (result == null)
            {
                notifier.fireTestFailure(new Failure(child, hostFailure("The host reported no result for " + child.getMethodName(), results.classFailure)));
            }
            else if (!HostTestResults.PASSED.equals(result.status))
            {
                notifier.fireTestFailure(new Failure(child, hostFailure("Failed in the host", result)));
            }
            notifier.fireTestFinished(child);
        }
        if (results != null && results.classFailure != null)
        {
            notifier.fireTestFailure(new Failure(getDescription(), hostFailure("Failed in the host for the class as a whole", results.classFailure)));
        }
    }

    /** The failure the host reports, with its trace, for the outside reporter. */
    public static AssertionError hostFailure(String what, HostTestResults.MethodResult result)
    {
        return result == null ? new AssertionError(what)
                : new AssertionError(what + ": " + result.message + "\nHost trace:\n" + result.trace);
    }

    /** Runs the class the host's way: one instance, built from the registered services. */
    private static class InHostClassRunner extends BlockJUnit4ClassRunner
    {
        private Object instance;

        InHostClassRunner(Class<?> testClass) throws InitializationError
        {
            super(testClass);
        }

        @Override
        protected void collectInitializationErrors(List<Throwable> errors)
        {
            // JUnit's own validation of this class would also require a public no-argument
            // constructor and static @BeforeClass and @AfterClass methods; this override checks
            // only the @Test methods, so a constructor that takes services and instance-level
            // class fixtures are both accepted.
            validatePublicVoidNoArgMethods(Test.class, false, errors);
        }

        @Override
        protected Object createTest() throws Exception
        {
            // BlockJUnit4ClassRunner normally builds a fresh instance for each test method; here
            // the first instance is kept and returned for every method and for the class fixtures,
            // so state set in one test is visible to the next.
            if (instance == null)
            {
                final Constructor<?> constructor = getTestClass().getOnlyConstructor();
                final Class<?>[] types = constructor.getParameterTypes();
                final Object[] services = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                {
                    services[i] = InHost.getService(types[i]);
                }
                instance = constructor.newInstance(services);
            }
            return instance;
        }

        @Override
        protected Statement withBeforeClasses(Statement statement)
        {
            final List<FrameworkMethod> befores = getTestClass().getAnnotatedMethods(BeforeClass.class);
            // JUnit runs @BeforeClass methods with no target object, which is why it requires them
            // to be static; here they are invoked on the shared instance from createTest, so that
            // instance is built before the first of them runs.
            return befores.isEmpty() ? statement : new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    new RunBefores(statement, befores, createTest()).evaluate();
                }
            };
        }

        @Override
        protected Statement withAfterClasses(Statement statement)
        {
            final List<FrameworkMethod> afters = getTestClass().getAnnotatedMethods(AfterClass.class);
            return afters.isEmpty() ? statement : new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    // Like the before-class wrapper, @AfterClass methods run on the same cached
                    // instance that the test methods used, not with the null target JUnit gives
                    // static methods.
                    new RunAfters(statement, afters, createTest()).evaluate();
                }
            };
        }
    }
}
