/*
 * Base for the board's page components. The page-objects framework injects the element finder,
 * binder, driver and timeouts, and subclasses build their checks from the helpers here. The
 * polling helpers turn a plain supplier into a timed query or condition with the default timeout.
 * A runtime error while polling only means "not yet", so a re-rendered element does not fail the
 * wait. Each browser helper builds a new Selenium Actions chain and performs it at once. The
 * script helpers run JavaScript against the element they find.
 */
package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * What the board's components share: the injected framework services and small helpers to poll
 * the page and to act on it with the browser.
 */
public abstract class AbstractComponent
{
    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected AtlassianWebDriver driver;

    @Inject
    protected Timeouts timeouts;

    protected <T> TimedQuery<T> query(Supplier<T> supplier)
    {
        return Queries.forSupplier(timeouts, supplier, TimeoutType.DEFAULT);
    }

    protected TimedCondition condition(Supplier<Boolean> supplier)
    {
        // A supplier that returns null or false leaves the condition unmet; only true satisfies
        // is(true).
        return Conditions.forMatcher(query(() -> {
            try
            {
                return supplier.get();
            }
            catch (RuntimeException e)
            {
                // the element is re-rendered or gone right now
                return false;
            }
        }), Matchers.is(true));
    }

    protected void waitUntil(Supplier<Boolean> supplier)
    {
        // Fails when the condition is still unmet at the default timeout.
        Poller.waitUntilTrue(condition(supplier));
    }

    protected PageElement find(String css)
    {
        return elementFinder.find(By.cssSelector(css));
    }

    protected boolean isVisible(By by)
    {
        final PageElement element = elementFinder.find(by);
        // Presence is checked first, so an absent element counts as not visible.
        return element.isPresent() && element.isVisible();
    }

    protected WebElement web(By by)
    {
        return driver.findElement(by);
    }

    protected Actions actions()
    {
        return new Actions(driver.getDriver());
    }

    protected void dragAndDrop(By source, By target)
    {
        final WebElement from = web(source);
        final WebElement to = web(target);
        // The 5-pixel move starts the drag from the grabbed point before heading for the target.
        // The 300 ms pause comes before the drop.
        actions().clickAndHold(from).moveByOffset(5, 5).moveToElement(to).pause(300).release().perform();
    }

    protected void clickWith(Keys key, By by)
    {
        // The key is held only for this click, for example Keys.SHIFT for a shift-click.
        actions().keyDown(key).click(web(by)).keyUp(key).perform();
    }

    protected void rightClick(By by)
    {
        actions().contextClick(web(by)).perform();
    }

    protected void pressKey(CharSequence key)
    {
        actions().sendKeys(key).perform();
    }

    protected void hover(By by)
    {
        actions().moveToElement(web(by)).perform();
    }

    protected void scrollIntoView(By by)
    {
        // The true argument aligns the element's top with the top of its scrolling area.
        driver.executeScript("arguments[0].scrollIntoView(true);", web(by));
    }

    /** True when some of the element shows within the window and within its scrolling container. */
    protected boolean isInViewPort(By by)
    {
        // The visible band starts as the window's height, and only the nearest ancestor with
        // overflow-y auto or scroll narrows it. Example: a window 800 high, a container from 100
        // to 500, and an element from 490 to 520 give 490 < 500 and 520 > 100, so the result is
        // true. An element with zero height always gives false.
        return Boolean.TRUE.equals(driver.executeScript(
                "var el = arguments[0], r = el.getBoundingClientRect();"
                        + "var top = 0, bottom = window.innerHeight || document.documentElement.clientHeight;"
                        + "for (var p = el.parentElement; p; p = p.parentElement) {"
                        + "  var o = window.getComputedStyle(p).overflowY;"
                        + "  if (o === 'auto' || o === 'scroll') {"
                        + "    var pr = p.getBoundingClientRect(); top = Math.max(top, pr.top); bottom = Math.min(bottom, pr.bottom); break;"
                        + "  }"
                        + "}"
                        + "return r.height > 0 && r.top < bottom && r.bottom > top;",
                web(by)));
    }

    protected static List<String> texts(List<PageElement> elements)
    {
        return elements.stream().map(PageElement::getText).map(String::trim).collect(Collectors.toList());
    }

    protected static String cssValue(String value)
    {
        // Wraps the value in single quotes for attribute selectors and escapes its quotes: it's
        // becomes 'it\'s'.
        return "'" + value.replace("'", "\\'") + "'";
    }
}
