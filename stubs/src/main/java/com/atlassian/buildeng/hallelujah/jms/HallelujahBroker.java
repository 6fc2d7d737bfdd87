/*
 * Part of the replacement, written for this suite, of the distributed runner (outside code that no
 * registry serves): starts a non-persistent message broker at hallelujah.broker.url (default
 * tcp://localhost:61616) and runs until stopped.
 */
package com.atlassian.buildeng.hallelujah.jms;

import org.apache.activemq.broker.BrokerService;

public final class HallelujahBroker
{
    private HallelujahBroker()
    {
    }

    public static BrokerService start(String url) throws Exception
    {
        final BrokerService broker = new BrokerService();
        broker.setBrokerName("hallelujah");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    public static void main(String[] args) throws Exception
    {
        final BrokerService broker = start(HallelujahJms.brokerUrl());
        System.out.println("[hallelujah broker] listening at " + HallelujahJms.brokerUrl() + "; stop it with Ctrl-C");
        broker.waitUntilStopped();
    }
}
