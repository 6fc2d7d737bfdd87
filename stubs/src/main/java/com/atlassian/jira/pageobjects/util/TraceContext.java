/*
 * Replacement, written for this suite, of the host page objects' trace context (outside code that
 * no registry serves): the host's page scripts push the key of each finished operation onto the
 * array window.__traces; a test takes a checkpoint, acts, then waits for a key logged after it.
 */
package com.atlassian.jira.pageobjects.util;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.hamcrest.Matchers;

public class TraceContext
{
    @Inject
    private AtlassianWebDriver driver;

    @Inject
    private Timeouts timeouts;

    public Tracer checkpoint()
    {
        final Object count = driver.executeScript("return (window.__traces || []).length;");
        return new Tracer(((Number) count).longValue());
    }

    /** Waits until the page logs the key after the checkpoint. */
    public void waitFor(Tracer checkpoint, String key)
    {
        Poller.waitUntil("No trace " + key + " logged", Queries.forSupplier(timeouts,
                () -> (Boolean) driver.executeScript("return (window.__traces || []).slice(arguments[0]).indexOf(arguments[1]) >= 0;",
                        checkpoint.getPosition(), key), TimeoutType.DEFAULT), Matchers.is(true));
    }
}
