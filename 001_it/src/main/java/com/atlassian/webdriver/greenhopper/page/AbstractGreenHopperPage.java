package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

import org.openqa.selenium.interactions.Actions;

/**
 * What every page of the suite needs: the element finder, the binder and the browser.
 */
public abstract class AbstractGreenHopperPage implements Page
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected AtlassianWebDriver driver;

    public String getCurrentUrl()
    {
        return driver.getCurrentUrl();
    }

    /** Types the keys to the page itself, not into a field, as keyboard shortcuts expect. */
    protected void typeShortcutKeys(CharSequence keys)
    {
        // The focused element is blurred first, so the keys reach the page's shortcut handling
        // instead of being typed into a field.
        driver.executeScript("if (document.activeElement) { document.activeElement.blur(); }");
        // The keys go to the page as a whole, not to one element.
        new Actions(driver.getDriver()).sendKeys(keys).perform();
    }
}
