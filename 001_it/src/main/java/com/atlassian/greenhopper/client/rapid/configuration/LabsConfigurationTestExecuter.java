package com.atlassian.greenhopper.client.rapid.configuration;

/**
 * The labs configuration's checks, each run in the host (see RemoteTestExecuterFactoryBean and
 * spring-test.xml).
 */
public interface LabsConfigurationTestExecuter
{
    /**
     * Must keep the exact name of the host test method.
     */
    void testLabsRapidBoardEnabled();
}
