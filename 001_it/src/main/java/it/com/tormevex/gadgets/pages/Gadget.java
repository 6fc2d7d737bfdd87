package it.com.tormevex.gadgets.pages;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * A gadget on a dashboard, bound to its .gadget element. A gadget drawn in its own frame is
 * worked on inside that frame: the methods that read or act on its content switch the browser into
 * it and leave it there.
 */
public abstract class Gadget
{
    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected AtlassianWebDriver driver;

    @Inject
    protected Timeouts timeouts;

    protected final PageElement gadget;
    private final String gadgetId;

    protected Gadget(PageElement gadget)
    {
        this.gadget = gadget;
        // The id is read once and put into CSS selectors as it is, so it must be valid in a
        // selector without escaping.
        this.gadgetId = gadget.getAttribute("id");
    }

    /** Switches the browser to the gadget's content: its frame when it has one. */
    public void focus()
    {
        // The frame is looked up by #id from the top document, so any frame entered earlier is
        // left first.
        driver.switchTo().defaultContent();
        final By frame = By.cssSelector("#" + gadgetId + " iframe");
        // findElements gives an empty list rather than throwing, so a gadget without a frame stays
        // in the top document.
        if (!driver.findElements(frame).isEmpty())
        {
            driver.switchTo().frame(driver.findElement(frame));
        }
    }

    /** Leaves the gadget's frame for the dashboard. */
    public void unfocus()
    {
        driver.switchTo().defaultContent();
    }

    /** An element of the gadget's content; the browser is switched into the gadget first. */
    public PageElement findInContent(By by)
    {
        focus();
        // The element is found in the context focus left, which is the gadget's frame when it has
        // one.
        return elementFinder.find(by);
    }

    /** True while the check holds inside the gadget's content; read again on each poll. */
    protected TimedCondition contentCondition(final Supplier<Boolean> check)
    {
        return new AbstractTimedCondition(timeouts.timeoutFor(TimeoutType.COMPONENT_LOAD), timeouts.timeoutFor(TimeoutType.EVALUATION_INTERVAL))
        {
            @Override
            protected Boolean currentValue()
            {
                // Each poll enters the frame and leaves it again, even when the check throws, so
                // the browser stays on the dashboard between polls.
                focus();
                try
                {
                    return check.get();
                }
                finally
                {
                    unfocus();
                }
            }
        };
    }

    /** Opens the gadget's menu (on the dashboard, outside its frame) and clicks its Edit item. */
    protected void clickEdit()
    {
        // The gadget menu is on the dashboard, outside the gadget's frame.
        unfocus();
        gadget.find(By.cssSelector(".gadget-menu .aui-dropdown2-trigger, .gadget-menu .aui-icon")).click();
        // Either the open dropdown's configure item or the gadget's own one, whichever comes
        // first.
        final PageElement edit = elementFinder.find(By.cssSelector(".aui-dropdown2[aria-hidden='false'] .configure, #" + gadgetId + " .configure"));
        Poller.waitUntilTrue(edit.timed().isVisible());
        edit.click();
    }
}
