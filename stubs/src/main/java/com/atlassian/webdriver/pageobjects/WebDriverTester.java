/*
 * Replacement, written for this suite, of the page-object framework's web-driver tester (outside
 * code that no registry serves). Only the members the suite calls.
 */
package com.atlassian.webdriver.pageobjects;

import com.atlassian.webdriver.AtlassianWebDriver;

public class WebDriverTester
{
    private final AtlassianWebDriver driver;

    public WebDriverTester(AtlassianWebDriver driver)
    {
        this.driver = driver;
    }

    public AtlassianWebDriver getDriver()
    {
        return driver;
    }

    public void gotoUrl(String url)
    {
        driver.get(url);
    }
}
