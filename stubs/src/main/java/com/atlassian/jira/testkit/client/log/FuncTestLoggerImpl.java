/*
 * Replacement, written for this suite, of the test-kit client's test logger (outside code that no
 * registry serves): writes through SLF4J.
 */
package com.atlassian.jira.testkit.client.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuncTestLoggerImpl implements FuncTestLogger
{
    private static final Logger LOG = LoggerFactory.getLogger(FuncTestLogger.class);

    @Override
    public void log(Object logData)
    {
        LOG.info(String.valueOf(logData));
    }
}
