/*
 * Lists the board creation checks that run in the host; each method's name must match a test
 * method of the host's test class, because the proxy sends only the name.
 */
package com.atlassian.greenhopper.client.rapid.view;

/**
 * The board creation service's checks, each run in the host (see RemoteTestExecuterFactoryBean
 * and spring-test.xml).
 */
public interface RapidViewCreationServiceTestExecuter
{
    /**
     * No arguments and no return value, since the proxy ignores arguments and returns null.
     */
    void testCreateRapidView() throws Exception;

    void testCreateRapidViewNoName() throws Exception;

    void testCreateRapidViewNoUser() throws Exception;

    void testCreateRapidViewNoFilter() throws Exception;

    void testSetStatusMappings() throws Exception;

    void testSetStatusMappingsDuplicateStatuses() throws Exception;

    void testSetQuickfilters() throws Exception;

    void testSetQuickfiltersNoUser() throws Exception;

    void testSetQuickfiltersNoView() throws Exception;

    void testSetQuickfiltersBrokenJql() throws Exception;

    void testSetSwimlanes() throws Exception;

    void testSetSwimlanesNoUser() throws Exception;

    void testSetSwimlanesNoView() throws Exception;

    void testSetSwimlanesDuplicateDefaultLane() throws Exception;

    void testSetSwimlanesBrokenJql() throws Exception;

    void testSetStatisticsField() throws Exception;
}
