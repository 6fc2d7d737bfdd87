/*
 * Part of the replacement, written for this suite, of the distributed runner (outside code that no
 * registry serves): its settings and the messages between server and clients. Settings are system
 * properties: hallelujah.broker.url (default tcp://localhost:61616), hallelujah.queue (default
 * hallelujah.tests), hallelujah.timeout (seconds the server waits for all results, default 3600),
 * hallelujah.client.wait (seconds a client waits for its first test case, default 120).
 */
package com.atlassian.buildeng.hallelujah.jms;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public final class HallelujahJms
{
    public static final String DEFAULT_BROKER_URL = "tcp://localhost:61616";

    private HallelujahJms()
    {
    }

    public static String brokerUrl()
    {
        return System.getProperty("hallelujah.broker.url", DEFAULT_BROKER_URL);
    }

    public static String queueName()
    {
        return System.getProperty("hallelujah.queue", "hallelujah.tests");
    }

    public static long seconds(String property, long defaultSeconds)
    {
        return Long.getLong(property, defaultSeconds) * 1000L;
    }

    /** A started connection; a consumer pulls one message at a time, so clients share the cases. */
    public static Connection connect() throws JMSException
    {
        final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl());
        factory.getPrefetchPolicy().setQueuePrefetch(0);
        final Connection connection = factory.createConnection();
        connection.start();
        return connection;
    }

    public static MapMessage testCaseMessage(Session session, TestCaseName name) throws JMSException
    {
        final MapMessage message = session.createMapMessage();
        message.setString("className", name.getClassName());
        message.setString("methodName", name.getMethodName());
        return message;
    }

    public static TestCaseName testCaseName(MapMessage message) throws JMSException
    {
        return new TestCaseName(message.getString("className"), message.getString("methodName"));
    }

    public static MapMessage resultMessage(Session session, TestCaseResult result) throws JMSException
    {
        final MapMessage message = testCaseMessage(session, result.name);
        message.setString("outcome", result.outcome.name());
        message.setString("message", result.message);
        message.setString("trace", result.trace);
        message.setString("client", result.client);
        message.setLong("durationMillis", result.durationMillis);
        return message;
    }

    public static TestCaseResult testCaseResult(MapMessage message) throws JMSException
    {
        return new TestCaseResult(testCaseName(message), TestCaseResult.Outcome.valueOf(message.getString("outcome")),
                message.getString("message"), message.getString("trace"), message.getString("client"),
                message.getLong("durationMillis"));
    }
}
