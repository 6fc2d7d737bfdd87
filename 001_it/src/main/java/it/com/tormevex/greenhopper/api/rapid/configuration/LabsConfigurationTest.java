/*
 * Runs the labs rapid board check as a JUnit test by forwarding to an injected executer; the class
 * also implements that executer interface, so each of its methods must be overridden here and
 * delegated.
 */
package it.com.tormevex.greenhopper.api.rapid.configuration;

import com.atlassian.greenhopper.client.rapid.configuration.LabsConfigurationTestExecuter;

import it.com.tormevex.greenhopper.AbstractRemoteExecutorTest;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class LabsConfigurationTest extends AbstractRemoteExecutorTest implements LabsConfigurationTestExecuter
{
    @Autowired
    private LabsConfigurationTestExecuter labsConfigurationTestExecuter;

    @Override
    @Test
    public void testLabsRapidBoardEnabled()
    {
        labsConfigurationTestExecuter.testLabsRapidBoardEnabled();
    }
}
