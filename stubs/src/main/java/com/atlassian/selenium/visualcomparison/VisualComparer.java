/*
 * Replacement, written for this suite, of the visual-comparison library's comparer (outside code
 * that no registry serves): at each screen resolution, takes a screenshot and compares it pixel by
 * pixel with the baseline ID-WIDTHxHEIGHT.png in the baseline folder; a missing baseline is made
 * from the screenshot. With reports on, writes the images and a difference image and an HTML
 * summary to REPORTDIR/visual-comparison. Fails when any resolution differs.
 */
package com.atlassian.selenium.visualcomparison;

import com.atlassian.selenium.visualcomparison.utils.ScreenResolution;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

public class VisualComparer
{
    private static final String REPLACE_STRINGS_SCRIPT = ""
            + "var map = arguments[0];"
            + "Object.keys(map).forEach(function (key) {"
            + "  var elements = Array.prototype.slice.call(document.getElementsByClassName(key));"
            + "  var byId = document.getElementById(key); if (byId) { elements.push(byId); }"
            + "  elements.forEach(function (e) { e.textContent = map[key]; });"
            + "});";

    private final VisualComparableClient client;
    private long waitForJQueryTimeout = 0;
    private ScreenResolution[] screenResolutions = new ScreenResolution[0];
    private Map<String, String> uiStringReplacements = Collections.emptyMap();
    private File reportDir;

    public VisualComparer(VisualComparableClient client)
    {
        this.client = client;
    }

    public void setWaitforJQueryTimeout(long waitForJQueryTimeout)
    {
        this.waitForJQueryTimeout = waitForJQueryTimeout;
    }

    public void setScreenResolutions(ScreenResolution[] screenResolutions)
    {
        this.screenResolutions = screenResolutions.clone();
    }

    /** Element id or class name -> text it shows in the screenshots. */
    public void setUIStringReplacements(Map<String, String> uiStringReplacements)
    {
        this.uiStringReplacements = uiStringReplacements;
    }

    public void enableReportGeneration(String reportDir)
    {
        this.reportDir = new File(reportDir, "visual-comparison");
    }

    public void assertUIMatches(String id, String baselineDir)
    {
        final List<String> differences = new ArrayList<>();
        if (reportDir != null)
        {
            reportDir.mkdirs();
        }
        final StringBuilder report = new StringBuilder("<html><body><h1>").append(id).append("</h1>\n");
        for (ScreenResolution resolution : screenResolutions)
        {
            final String name = id + "-" + resolution;
            client.resizeScreen(resolution);
            if (waitForJQueryTimeout > 0)
            {
                client.waitForJQuery(waitForJQueryTimeout);
            }
            if (!uiStringReplacements.isEmpty())
            {
                client.execute(REPLACE_STRINGS_SCRIPT, uiStringReplacements);
            }
            try
            {
                final byte[] png = client.takeScreenshot();
                final File baseline = new File(baselineDir, name + ".png");
                final String outcome;
                if (!baseline.exists())
                {
                    FileUtils.writeByteArrayToFile(baseline, png);
                    outcome = "no baseline yet: the screenshot is now the baseline " + baseline;
                }
                else
                {
                    final BufferedImage expected = ImageIO.read(baseline);
                    final BufferedImage actual = ImageIO.read(new ByteArrayInputStream(png));
                    final BufferedImage difference = difference(expected, actual);
                    if (difference == null)
                    {
                        outcome = "matches the baseline";
                    }
                    else
                    {
                        outcome = "differs from the baseline " + baseline;
                        differences.add(resolution.toString());
                        if (reportDir != null)
                        {
                            ImageIO.write(expected, "png", new File(reportDir, name + "-baseline.png"));
                            ImageIO.write(difference, "png", new File(reportDir, name + "-difference.png"));
                        }
                    }
                }
                if (reportDir != null)
                {
                    FileUtils.writeByteArrayToFile(new File(reportDir, name + "-actual.png"), png);
                    report.append("<h2>").append(resolution).append("</h2><p>").append(outcome).append("</p><img src=\"")
                            .append(name).append("-actual.png\"/>\n");
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot compare the screenshot " + name, e);
            }
        }
        if (reportDir != null)
        {
            try
            {
                FileUtils.writeStringToFile(new File(reportDir, id + ".html"), report.append("</body></html>\n").toString(),
                        StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot write the report of " + id, e);
            }
        }
        if (!differences.isEmpty())
        {
            throw new AssertionError("The page " + id + " differs from its baseline at " + differences
                    + (reportDir != null ? "; see " + reportDir : ""));
        }
    }

    /** The actual image with differing pixels in red, or null when both are the same. */
    private static BufferedImage difference(BufferedImage expected, BufferedImage actual)
    {
        final int width = Math.max(expected.getWidth(), actual.getWidth());
        final int height = Math.max(expected.getHeight(), actual.getHeight());
        final BufferedImage difference = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        boolean differs = expected.getWidth() != actual.getWidth() || expected.getHeight() != actual.getHeight();
        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                final boolean inBoth = x < expected.getWidth() && y < expected.getHeight() && x < actual.getWidth() && y < actual.getHeight();
                if (inBoth && expected.getRGB(x, y) == actual.getRGB(x, y))
                {
                    difference.setRGB(x, y, actual.getRGB(x, y));
                }
                else
                {
                    differs = true;
                    difference.setRGB(x, y, 0xFF0000);
                }
            }
        }
        return differs ? difference : null;
    }
}
