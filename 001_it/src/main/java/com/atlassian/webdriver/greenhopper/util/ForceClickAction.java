package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.AtlassianWebDriver;

/**
 * Clicks an element through the page's script, so a covering element or a pending animation cannot
 * take the click.
 */
public class ForceClickAction
{
    private final AtlassianWebDriver driver;
    private final PageElement element;

    public ForceClickAction(AtlassianWebDriver driver, PageElement element)
    {
        this.driver = driver;
        this.element = element;
    }

    public void perform()
    {
        // The element is passed as arguments[0]. The script click checks no visibility, so a
        // hidden element is clicked too.
        driver.executeScript("arguments[0].click();", element.asWebElement());
    }
}
