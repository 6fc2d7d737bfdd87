/*
 * Replacement, written for this suite, of the host's bulk-change wizard step (outside code that
 * no registry serves): a step page of form#bulkedit, marked by its step id, with the button #next.
 */
package com.atlassian.jira.pageobjects.navigator;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import javax.inject.Inject;

import org.openqa.selenium.By;

public abstract class AbstractBulkStep
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    /** The id of the element that marks this step's page. */
    protected abstract String stepId();

    @WaitUntil
    public void waitForStep()
    {
        Poller.waitUntilTrue(getClass().getSimpleName() + " not shown",
                elementFinder.find(By.id(stepId()), TimeoutType.PAGE_LOAD).timed().isPresent());
    }

    /** Goes on to the next step and binds its page object. */
    protected <P> P next(Class<P> nextStep)
    {
        elementFinder.find(By.id("next")).click();
        return pageBinder.bind(nextStep);
    }
}
