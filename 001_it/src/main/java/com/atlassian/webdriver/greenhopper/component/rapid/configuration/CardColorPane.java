/*
 * Works the card colours tab under ghx-config-cardColors. Binding waits for the pane to show, and
 * after that the strategy select can be read or set. Setting a strategy selects the matching
 * option, then waits until the select reports that value and no ghx-loading element remains in the
 * pane.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.List;

import org.openqa.selenium.By;

/**
 * The card colours tab of the board configuration.
 */
public class CardColorPane extends AbstractComponent
{
    private PageElement pane()
    {
        return elementFinder.find(By.id("ghx-config-cardColors"));
    }

    private PageElement strategySelect()
    {
        return pane().find(By.id("ghx-cardcolor-strategy"));
    }

    @WaitUntil
    public void waitUntilVisible()
    {
        waitUntil(() -> pane().isVisible());
    }

    /** The value of the last option of the strategy select. */
    public String getTheLastValueOfSelect()
    {
        final List<PageElement> options = strategySelect().findAll(By.tagName("option"));
        // size() - 1 is the last index. With three options this reads index 2; with no options,
        // get(-1) throws IndexOutOfBoundsException.
        return options.get(options.size() - 1).getAttribute("value");
    }

    public void selectCardColorStrategy(String strategy)
    {
        strategySelect().find(By.cssSelector("option[value=" + cssValue(strategy) + "]")).select();
        waitUntil(() -> strategy.equals(strategySelect().getValue()) && !pane().find(By.className("ghx-loading")).isPresent());
    }

    public boolean isTableEmpty()
    {
        // Only rows carrying data-id are counted, so rows without that attribute leave the table
        // counted as empty.
        return pane().findAll(By.cssSelector("table tbody tr[data-id]")).isEmpty();
    }

    /** Clicks the colour swatch of the first card colour, which opens the colour picker. */
    public void triggerColorPickerHandler()
    {
        pane().find(By.cssSelector("table tbody .js-color-picker")).click();
    }

    public PageElement getColorPickerElement()
    {
        // Searched from the whole page, not from inside the pane.
        return elementFinder.find(By.cssSelector(".ghx-color-picker, #ghx-color-picker"));
    }
}
