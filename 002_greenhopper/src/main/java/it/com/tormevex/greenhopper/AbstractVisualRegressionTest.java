/*
 * Base class for screenshot-comparison tests. Before each test it builds a fresh VisualComparer at
 * a single 1280x800 resolution and sizes the browser to match. It also replaces the footer build
 * text with fixed text and turns on report output. Subclasses open a page and call
 * assertUIMatches, which settles the page (scroll, flags, hover, pause) and then compares it with
 * images in the baseline-images folder.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.jira.testkit.client.log.MavenEnvironment;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.selenium.visualcomparison.VisualComparableClient;
import com.atlassian.selenium.visualcomparison.VisualComparer;
import com.atlassian.selenium.visualcomparison.utils.ScreenResolution;
import com.atlassian.webdriver.greenhopper.util.AUIFlags;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import junit.framework.AssertionFailedError;

import org.junit.Before;
import org.junit.BeforeClass;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public abstract class AbstractVisualRegressionTest extends AbstractGreenHopperWebTest {
    private VisualComparer visualComparer;

    @Inject
    private VisualComparableClient client;

    @Inject
    protected PageElementFinder pageElementFinder;

    @Inject
    private AUIFlags auiFlags;

    public static final Dimension DEFAULT_DIMENSION = new Dimension(1280, 800);

    @BeforeClass
    public static void closeDeveloperTools() {
        // Runs once per test class, ahead of any per-test setup, and sends F12 through the shared
        // static driver.
        new Actions(webDriver).sendKeys(Keys.F12).perform();
    }

    @Before
    public void resetVisualComparer()
    {
        // A new comparer for every test means a resolution set by resizeWindow in one test does
        // not carry into the next; the window is reset to the same default just below.
        visualComparer = new VisualComparer(client);
        visualComparer.setWaitforJQueryTimeout(1000);
        visualComparer.setScreenResolutions(new ScreenResolution[]{
                new ScreenResolution(DEFAULT_DIMENSION.width, DEFAULT_DIMENSION.height)
        });

        resizeWindowToDefaultDimentions();

        // Maps footer-build-information to fixed text, so build details that differ between runs
        // are not compared against the baseline.
        final Map<String, String> uiStringReplacements = new HashMap<String, String>();
        uiStringReplacements.put("footer-build-information", "(Build information removed)");
        visualComparer.setUIStringReplacements(uiStringReplacements);
        visualComparer.enableReportGeneration(MavenEnvironment.getMavenAwareOutputDir());
    }

    private void resizeWindowToDefaultDimentions() {

        jira.getTester().getDriver().manage().window().setSize(DEFAULT_DIMENSION);
    }

    protected void assertUIMatches(final String id) {
        // The order matters: scroll to the top, close flags and clear hover effects, pause 5
        // seconds for the page to settle, and only then capture and compare under id.
        scrollTop();
        auiFlags.closeAll();
        unhoverCreateIssueButton();
        waitFor(5000);
        visualComparer.assertUIMatches(id, getBaselineScreenshotFilePath());
    }

    private void waitFor(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
        }
    }

    public String getBaselineScreenshotFilePath() {

        // The folder name is appended with no separator, so the path of the empty resource name
        // acts as a prefix; for example, /x/test-classes/ gives /x/test-classes/baseline-images.
        String resourceURL = RestoreDataResources.getResourceUrl("").getPath();
        final String baselineScreenshotFilePath = resourceURL + "baseline-images";
        if (new File(baselineScreenshotFilePath).exists()) {
            return baselineScreenshotFilePath;
        }
        // Throwing an assertion error makes a missing baseline folder show up as a test failure.
        throw new AssertionFailedError("Baseline screenshot folder 'baseline-images' not found");
    }

    private void scrollTop() {
        webDriver.executeScript("window.scrollTo(0, 0);");
    }

    private void unhoverCreateIssueButton() {
        // The pointer moves onto the create link and then away to the head element, so the link is
        // captured without hover styling; findElement throws if #create_link is absent.
        new Actions(webDriver).moveToElement(webDriver.findElement(By.cssSelector("#create_link"))).perform();
        moveTheMouseAway();
    }

    private void moveTheMouseAway() {
        final WebElement head = jira.getTester().getDriver().findElement(By.tagName("head"));
        final Actions actions = new Actions(jira.getTester().getDriver());
        actions.moveToElement(head).perform();
    }

    protected void resizeWindow(int width, int height) {
        // Keeps the comparer resolution and the window size equal; both go back to 1280x800 in the
        // next test's setup.
        visualComparer.setScreenResolutions(new ScreenResolution[]{
                new ScreenResolution(width, height)
        });
        jira.getTester().getDriver().manage().window().setSize(new Dimension(width, height));
    }
}
