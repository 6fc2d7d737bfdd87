/*
 * Replacement, written for this suite, of the visual-comparison library's browser client (outside
 * code that no registry serves): sizes the window, runs scripts and takes screenshots.
 */
package com.atlassian.selenium.visualcomparison;

import com.atlassian.selenium.visualcomparison.utils.ScreenResolution;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;

public class VisualComparableClient
{
    private final AtlassianWebDriver driver;

    @Inject
    public VisualComparableClient(AtlassianWebDriver driver)
    {
        this.driver = driver;
    }

    public void resizeScreen(ScreenResolution resolution)
    {
        driver.manage().window().setSize(new Dimension(resolution.getWidth(), resolution.getHeight()));
    }

    public Object execute(String script, Object... args)
    {
        return driver.executeScript(script, args);
    }

    /** Waits until the page's jQuery (if any) has no request running; false on timeout. */
    public boolean waitForJQuery(long timeoutMillis)
    {
        final long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!Boolean.TRUE.equals(execute("return !window.jQuery || window.jQuery.active === 0;")))
        {
            if (System.currentTimeMillis() >= deadline)
            {
                return false;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A PNG screenshot of the window. */
    public byte[] takeScreenshot()
    {
        return driver.getScreenshotAs(OutputType.BYTES);
    }
}
