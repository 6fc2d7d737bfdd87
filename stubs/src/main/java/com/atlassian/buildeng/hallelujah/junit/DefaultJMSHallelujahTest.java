/*
 * Replacement, written for this suite, of the distributed runner's JMS client (outside code that no
 * registry serves). Run as a JUnit 3 test, it takes test cases off the broker's test queue until
 * the queue is empty, runs each with JUnit (reporting it in its own run too), sends each result
 * back to the server, and tells its listeners.
 */
package com.atlassian.buildeng.hallelujah.junit;

import com.atlassian.buildeng.hallelujah.api.client.ClientListener;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;
import com.atlassian.buildeng.hallelujah.core.JUnitUtils;
import com.atlassian.buildeng.hallelujah.jms.HallelujahJms;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;
import junit.framework.TestResult;

public class DefaultJMSHallelujahTest implements Test
{
    /** How long to wait for the next case once the first has come: the queue is then empty. */
    private static final long EMPTY_QUEUE_WAIT = 2000;

    private String clientName;

    protected Collection<ClientListener> listeners()
    {
        return Collections.emptyList();
    }

    @Override
    public int countTestCases()
    {
        return 1;
    }

    @Override
    public void run(TestResult result)
    {
        final Collection<ClientListener> listeners = listeners();
        clientName = ManagementFactory.getRuntimeMXBean().getName() + "/" + Thread.currentThread().getName();
        System.out.println("[hallelujah client " + clientName + "] taking test cases from " + HallelujahJms.brokerUrl()
                + " queue " + HallelujahJms.queueName());
        try
        {
            final Connection connection = HallelujahJms.connect();
            try
            {
                final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                final MessageConsumer consumer = session.createConsumer(session.createQueue(HallelujahJms.queueName()));
                final MessageProducer producer = session.createProducer(null);
                long wait = HallelujahJms.seconds("hallelujah.client.wait", 120);
                MapMessage message;
                while (!result.shouldStop() && (message = (MapMessage) consumer.receive(wait)) != null)
                {
                    wait = EMPTY_QUEUE_WAIT;
                    final TestCaseName name = HallelujahJms.testCaseName(message);
                    listeners.forEach(listener -> listener.testStarted(name));
                    final TestCaseResult caseResult = runTestCase(name, result);
                    producer.send(message.getJMSReplyTo(), HallelujahJms.resultMessage(session, caseResult));
                    listeners.forEach(listener -> listener.testFinished(caseResult));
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
        listeners.forEach(ClientListener::runFinished);
    }

    private TestCaseResult runTestCase(TestCaseName name, TestResult result)
    {
        final List<Throwable> failures = new ArrayList<>();
        final TestListener collector = new TestListener()
        {
            @Override
            public void addError(Test test, Throwable e)
            {
                failures.add(e);
            }

            @Override
            public void addFailure(Test test, AssertionFailedError e)
            {
                failures.add(e);
            }

            @Override
            public void startTest(Test test)
            {
            }

            @Override
            public void endTest(Test test)
            {
            }
        };
        final long start = System.currentTimeMillis();
        result.addListener(collector);
        try
        {
            JUnitUtils.testFromTestCaseName(name).run(result);
        }
        finally
        {
            result.removeListener(collector);
        }
        final long duration = System.currentTimeMillis() - start;
        if (failures.isEmpty())
        {
            return new TestCaseResult(name, TestCaseResult.Outcome.PASSED, null, null, clientName, duration);
        }
        // A failed assertion is a failure; any other throwable an error.
        final Throwable first = failures.get(0);
        final StringWriter trace = new StringWriter();
        first.printStackTrace(new PrintWriter(trace));
        return new TestCaseResult(name, first instanceof AssertionError ? TestCaseResult.Outcome.FAILED : TestCaseResult.Outcome.ERROR,
                String.valueOf(first), trace.toString(), clientName, duration);
    }
}
