/*
 * Replacement, written for this suite, of the page-object framework's web driver (outside code
 * that no registry serves): a WebDriver whose browser, Debian's headless chromium driven by
 * /usr/bin/chromedriver, starts on the first call that needs it, so REST tests never open one.
 * Only the members the suite calls.
 */
package com.atlassian.webdriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Interactive;
import org.openqa.selenium.interactions.Sequence;

public class AtlassianWebDriver implements WebDriver, JavascriptExecutor, TakesScreenshot, Interactive
{
    public static final String CHROMIUM_BINARY = "/usr/bin/chromium";
    public static final String CHROMEDRIVER = "/usr/bin/chromedriver";
    public static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(1024, 768);

    private WebDriver driver;
    private Path userDataDir;
    private Dimension windowSize = DEFAULT_WINDOW_SIZE;

    /** The started browser; starts it on the first call. */
    public synchronized WebDriver getDriver()
    {
        if (driver == null)
        {
            driver = startChromium(windowSize);
            Runtime.getRuntime().addShutdownHook(new Thread(this::quit));
        }
        return driver;
    }

    public synchronized boolean isStarted()
    {
        return driver != null;
    }

    /** The size of the browser window: applied now if the browser runs, else when it starts. */
    public synchronized void setWindowSize(Dimension size)
    {
        windowSize = size;
        if (driver != null)
        {
            driver.manage().window().setSize(size);
        }
    }

    private WebDriver startChromium(Dimension size)
    {
        try
        {
            userDataDir = Files.createTempDirectory("chromium-profile-");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot make the browser's profile folder", e);
        }
        final ChromeOptions options = new ChromeOptions();
        options.setBinary(CHROMIUM_BINARY);
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + userDataDir, "--window-size=" + size.getWidth() + "," + size.getHeight());
        final ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File(CHROMEDRIVER))
                .usingAnyFreePort()
                .build();
        final ChromeDriver chrome = new ChromeDriver(service, options);
        chrome.manage().window().setSize(size);
        return chrome;
    }

    public boolean elementExists(By locator)
    {
        return !getDriver().findElements(locator).isEmpty();
    }

    @Override
    public Object executeScript(String script, Object... args)
    {
        return ((JavascriptExecutor) getDriver()).executeScript(script, args);
    }

    @Override
    public Object executeAsyncScript(String script, Object... args)
    {
        return ((JavascriptExecutor) getDriver()).executeAsyncScript(script, args);
    }

    /** For Selenium's Actions. */
    @Override
    public void perform(Collection<Sequence> actions)
    {
        ((Interactive) getDriver()).perform(actions);
    }

    @Override
    public void resetInputState()
    {
        ((Interactive) getDriver()).resetInputState();
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target)
    {
        return ((TakesScreenshot) getDriver()).getScreenshotAs(target);
    }

    @Override
    public void get(String url)
    {
        getDriver().get(url);
    }

    @Override
    public String getCurrentUrl()
    {
        return getDriver().getCurrentUrl();
    }

    @Override
    public String getTitle()
    {
        return getDriver().getTitle();
    }

    @Override
    public List<WebElement> findElements(By by)
    {
        return getDriver().findElements(by);
    }

    @Override
    public WebElement findElement(By by)
    {
        return getDriver().findElement(by);
    }

    @Override
    public String getPageSource()
    {
        return getDriver().getPageSource();
    }

    @Override
    public void close()
    {
        getDriver().close();
    }

    @Override
    public synchronized void quit()
    {
        if (driver != null)
        {
            try
            {
                driver.quit();
            }
            finally
            {
                driver = null;
                FileUtils.deleteQuietly(userDataDir.toFile());
            }
        }
    }

    @Override
    public Set<String> getWindowHandles()
    {
        return getDriver().getWindowHandles();
    }

    @Override
    public String getWindowHandle()
    {
        return getDriver().getWindowHandle();
    }

    @Override
    public TargetLocator switchTo()
    {
        return getDriver().switchTo();
    }

    @Override
    public Navigation navigate()
    {
        return getDriver().navigate();
    }

    @Override
    public Options manage()
    {
        return getDriver().manage();
    }
}
