package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;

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
}
