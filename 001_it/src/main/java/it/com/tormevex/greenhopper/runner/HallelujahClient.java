/*
 * Test client for the JMS-based Hallelujah runner, exposed to JUnit 3 through suite() and
 * reporting results through one listener.
 */
package it.com.tormevex.greenhopper.runner;

import com.atlassian.buildeng.hallelujah.api.client.ClientListener;
import com.atlassian.buildeng.hallelujah.junit.DefaultJMSHallelujahTest;
import com.atlassian.buildeng.hallelujah.listener.TestsRunListener;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.Test;

public class HallelujahClient extends DefaultJMSHallelujahTest {

    public static Test suite() {
        return new HallelujahClient();
    }

     @Override
    protected Collection<ClientListener> listeners() {
        // A new list on each call, holding only a TestsRunListener.
        ArrayList<ClientListener> list = new ArrayList<ClientListener>();
        list.add(new TestsRunListener());
         return list;
    }

}
