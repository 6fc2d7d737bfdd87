/*
 * Replacement, written for this suite, of the page-object framework's element over WebDriver
 * (outside code that no registry serves): looks itself up, inside its parent or the page, on
 * every use; actions wait for the element up to its timeout.
 */
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.AbstractTimedCondition;
import com.atlassian.pageobjects.elements.query.AbstractTimedQuery;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.atlassian.webdriver.AtlassianWebDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

public class WebDriverElement implements PageElement
{
    private final AtlassianWebDriver driver;
    private final Supplier<Timeouts> timeouts;
    private final WebDriverElement parent;
    private final By locator;
    /** Set for the elements findAll returned: already located. */
    private final WebElement located;
    private final TimeoutType timeoutType;

    public WebDriverElement(AtlassianWebDriver driver, Supplier<Timeouts> timeouts, WebDriverElement parent, By locator,
            WebElement located, TimeoutType timeoutType)
    {
        this.driver = driver;
        this.timeouts = timeouts;
        this.parent = parent;
        this.locator = locator;
        this.located = located;
        this.timeoutType = timeoutType;
    }

    /** The element now, or null when it (or its parent) is missing. */
    WebElement locateNow()
    {
        if (located != null)
        {
            try
            {
                located.isEnabled();
                return located;
            }
            catch (StaleElementReferenceException e)
            {
                return null;
            }
        }
        final SearchContext context = parent == null ? driver : parent.locateNow();
        if (context == null)
        {
            return null;
        }
        try
        {
            final List<WebElement> found = context.findElements(locator);
            return found.isEmpty() ? null : found.get(0);
        }
        catch (StaleElementReferenceException e)
        {
            return null;
        }
    }

    private long timeout()
    {
        return timeouts.get().timeoutFor(timeoutType);
    }

    private long interval()
    {
        return timeouts.get().timeoutFor(TimeoutType.EVALUATION_INTERVAL);
    }

    /** Waits up to the timeout for the element and hands it to the action; retries when it goes stale. */
    private <T> T withElement(Function<WebElement, T> action)
    {
        final long deadline = System.currentTimeMillis() + timeout();
        while (true)
        {
            final WebElement element = locateNow();
            if (element != null)
            {
                try
                {
                    return action.apply(element);
                }
                catch (StaleElementReferenceException e)
                {
                    if (located != null || System.currentTimeMillis() >= deadline)
                    {
                        throw e;
                    }
                }
            }
            else if (System.currentTimeMillis() >= deadline)
            {
                throw new NoSuchElementException("Element not found in " + timeout() + " ms: " + this);
            }
            sleep();
        }
    }

    private void sleep()
    {
        try
        {
            Thread.sleep(interval());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Reads the element now; when it is missing or goes stale, gives the fallback. */
    private <T> T readNow(Function<WebElement, T> read, T fallback)
    {
        final WebElement element = locateNow();
        if (element == null)
        {
            return fallback;
        }
        try
        {
            return read.apply(element);
        }
        catch (StaleElementReferenceException e)
        {
            return fallback;
        }
    }

    @Override
    public boolean isPresent()
    {
        return locateNow() != null;
    }

    @Override
    public boolean isVisible()
    {
        return readNow(WebElement::isDisplayed, false);
    }

    @Override
    public boolean isEnabled()
    {
        return withElement(WebElement::isEnabled);
    }

    @Override
    public boolean isSelected()
    {
        return withElement(WebElement::isSelected);
    }

    @Override
    public boolean hasClass(String className)
    {
        return getCssClasses().contains(className);
    }

    @Override
    public Set<String> getCssClasses()
    {
        return classesOf(withElement(e -> e.getAttribute("class")));
    }

    private static Set<String> classesOf(String classAttribute)
    {
        return new LinkedHashSet<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(classAttribute))));
    }

    @Override
    public String getText()
    {
        return withElement(WebElement::getText);
    }

    @Override
    public String getTagName()
    {
        return withElement(WebElement::getTagName);
    }

    @Override
    public String getValue()
    {
        return getAttribute("value");
    }

    @Override
    public String getAttribute(String name)
    {
        return withElement(e -> e.getAttribute(name));
    }

    @Override
    public PageElement click()
    {
        withElement(e -> {
            e.click();
            return null;
        });
        return this;
    }

    @Override
    public PageElement type(CharSequence... keys)
    {
        withElement(e -> {
            e.sendKeys(keys);
            return null;
        });
        return this;
    }

    @Override
    public PageElement clear()
    {
        withElement(e -> {
            e.clear();
            return null;
        });
        return this;
    }

    @Override
    public PageElement select()
    {
        withElement(e -> {
            if (!e.isSelected())
            {
                e.click();
            }
            return null;
        });
        return this;
    }

    @Override
    public PageElement find(By childLocator)
    {
        return find(childLocator, timeoutType);
    }

    @Override
    public PageElement find(By childLocator, TimeoutType childTimeoutType)
    {
        return new WebDriverElement(driver, timeouts, this, childLocator, null, childTimeoutType);
    }

    @Override
    public List<PageElement> findAll(By childLocator)
    {
        final List<PageElement> all = new ArrayList<>();
        for (WebElement element : withElement(e -> e.findElements(childLocator)))
        {
            all.add(new WebDriverElement(driver, timeouts, this, childLocator, element, timeoutType));
        }
        return all;
    }

    @Override
    public WebElement asWebElement()
    {
        return withElement(e -> e);
    }

    @Override
    public PageElementJavascript javascript()
    {
        return (script, args) -> {
            final Object[] all = new Object[args.length + 1];
            all[0] = asWebElement();
            System.arraycopy(args, 0, all, 1, args.length);
            return driver.executeScript(script, all);
        };
    }

    @Override
    public TimedElement timed()
    {
        return new TimedElement()
        {
            @Override
            public TimedCondition isPresent()
            {
                return condition("isPresent", WebDriverElement.this::isPresent);
            }

            @Override
            public TimedCondition isVisible()
            {
                return condition("isVisible", WebDriverElement.this::isVisible);
            }

            @Override
            public TimedCondition isEnabled()
            {
                return condition("isEnabled", () -> readNow(WebElement::isEnabled, false));
            }

            @Override
            public TimedCondition isSelected()
            {
                return condition("isSelected", () -> readNow(WebElement::isSelected, false));
            }

            @Override
            public TimedCondition hasClass(String className)
            {
                return condition("hasClass " + className,
                        () -> readNow(e -> classesOf(e.getAttribute("class")).contains(className), false));
            }

            @Override
            public TimedCondition hasAttribute(String name, String value)
            {
                return condition("hasAttribute " + name + "=" + value,
                        () -> readNow(e -> StringUtils.equals(e.getAttribute(name), value), false));
            }

            @Override
            public TimedQuery<String> getText()
            {
                return query("getText", () -> readNow(WebElement::getText, null));
            }

            @Override
            public TimedQuery<String> getValue()
            {
                return getAttribute("value");
            }

            @Override
            public TimedQuery<String> getAttribute(String name)
            {
                return query("getAttribute " + name, () -> readNow(e -> e.getAttribute(name), null));
            }
        };
    }

    private TimedCondition condition(String what, Supplier<Boolean> read)
    {
        return new AbstractTimedCondition(timeout(), interval())
        {
            @Override
            protected Boolean currentValue()
            {
                return read.get();
            }

            @Override
            public String toString()
            {
                return what + " of " + WebDriverElement.this;
            }
        };
    }

    private TimedQuery<String> query(String what, Supplier<String> read)
    {
        return new AbstractTimedQuery<String>(timeout(), interval())
        {
            @Override
            protected String currentValue()
            {
                return read.get();
            }

            @Override
            public String toString()
            {
                return what + " of " + WebDriverElement.this;
            }
        };
    }

    @Override
    public String toString()
    {
        return (parent != null ? parent + " > " : "") + locator;
    }
}
