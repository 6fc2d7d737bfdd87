/*
 * Replacement, written for this suite, of the distributed runner's JMS server (outside code that no
 * registry serves). Run as a JUnit 3 test, it puts each test case of getTestSuite() on the broker's
 * test queue, waits for every client's result, and reports each one as a test of its own run.
 */
package com.atlassian.buildeng.hallelujah.jms;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.core.JUnitUtils;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.runner.Describable;
import org.junit.runner.Description;

public abstract class DefaultJMSHallelujahServer implements Test, Describable
{
    private Map<TestCaseName, Test> testCases;

    protected abstract TestSuite getTestSuite();

    private Map<TestCaseName, Test> testCases()
    {
        if (testCases == null)
        {
            testCases = new LinkedHashMap<>();
            for (TestCaseName name : JUnitUtils.testCaseNames(getTestSuite()))
            {
                testCases.put(name, JUnitUtils.testFromTestCaseName(name));
            }
        }
        return testCases;
    }

    @Override
    public int countTestCases()
    {
        return testCases().size();
    }

    @Override
    public Description getDescription()
    {
        final Description description = Description.createSuiteDescription(getClass());
        for (Test test : testCases().values())
        {
            description.addChild(((Describable) test).getDescription());
        }
        return description;
    }

    @Override
    public void run(TestResult result)
    {
        final Map<TestCaseName, Test> waiting = new LinkedHashMap<>(testCases());
        final long timeout = HallelujahJms.seconds("hallelujah.timeout", 3600);
        log("handing out " + waiting.size() + " test cases on " + HallelujahJms.brokerUrl() + " queue " + HallelujahJms.queueName());
        try
        {
            final Connection connection = HallelujahJms.connect();
            try
            {
                final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                final TemporaryQueue results = session.createTemporaryQueue();
                final MessageProducer producer = session.createProducer(session.createQueue(HallelujahJms.queueName()));
                // Cases nobody took before the server gives up expire with it.
                producer.setTimeToLive(timeout);
                for (TestCaseName name : waiting.keySet())
                {
                    final MapMessage message = HallelujahJms.testCaseMessage(session, name);
                    message.setJMSReplyTo(results);
                    producer.send(message);
                }
                final MessageConsumer consumer = session.createConsumer(results);
                final long deadline = System.currentTimeMillis() + timeout;
                while (!waiting.isEmpty() && !result.shouldStop())
                {
                    final long left = deadline - System.currentTimeMillis();
                    final MapMessage message = left > 0 ? (MapMessage) consumer.receive(left) : null;
                    if (message == null)
                    {
                        break;
                    }
                    final TestCaseResult caseResult = HallelujahJms.testCaseResult(message);
                    final Test test = waiting.remove(caseResult.name);
                    if (test != null)
                    {
                        log((testCases().size() - waiting.size()) + "/" + testCases().size() + " " + caseResult);
                        report(result, test, caseResult);
                    }
                }
            }
            finally
            {
                connection.close();
            }
        }
        catch (JMSException e)
        {
            throw new IllegalStateException("Broker at " + HallelujahJms.brokerUrl() + " failed", e);
        }
        for (Test test : waiting.values())
        {
            result.startTest(test);
            result.addError(test, new AssertionFailedError("No client sent a result within " + timeout / 1000 + " s"));
            result.endTest(test);
        }
        log("all results in: " + result.runCount() + " run, " + result.failureCount() + " failures, " + result.errorCount() + " errors");
    }

    private static void report(TestResult result, Test test, TestCaseResult caseResult)
    {
        result.startTest(test);
        if (caseResult.outcome == TestCaseResult.Outcome.FAILED)
        {
            result.addFailure(test, new RemoteFailure(caseResult));
        }
        else if (caseResult.outcome == TestCaseResult.Outcome.ERROR)
        {
            result.addError(test, new RemoteFailure(caseResult));
        }
        result.endTest(test);
    }

    private static void log(String line)
    {
        System.out.println("[hallelujah server] " + line);
    }

    /** A client's failure; its message holds the client's stack trace. */
    private static final class RemoteFailure extends AssertionFailedError
    {
        private RemoteFailure(TestCaseResult result)
        {
            super(result.message + " (on client " + result.client + ")\n" + result.trace);
        }

        @Override
        public synchronized Throwable fillInStackTrace()
        {
            return this;
        }
    }
}
