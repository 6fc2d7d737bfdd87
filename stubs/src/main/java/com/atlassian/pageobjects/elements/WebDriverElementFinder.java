/*
 * Replacement, written for this suite, of the page-object framework's element finder over
 * WebDriver (outside code that no registry serves): hands out lazy elements of the whole page.
 */
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class WebDriverElementFinder implements PageElementFinder
{
    private final AtlassianWebDriver driver;
    private final Supplier<Timeouts> timeouts;

    public WebDriverElementFinder(AtlassianWebDriver driver, Supplier<Timeouts> timeouts)
    {
        this.driver = driver;
        this.timeouts = timeouts;
    }

    @Override
    public PageElement find(By by)
    {
        return find(by, TimeoutType.DEFAULT);
    }

    @Override
    public PageElement find(By by, TimeoutType timeoutType)
    {
        return new WebDriverElement(driver, timeouts, null, by, null, timeoutType);
    }

    @Override
    public List<PageElement> findAll(By by)
    {
        final List<PageElement> all = new ArrayList<>();
        for (WebElement element : driver.findElements(by))
        {
            all.add(new WebDriverElement(driver, timeouts, null, by, element, TimeoutType.DEFAULT));
        }
        return all;
    }
}
