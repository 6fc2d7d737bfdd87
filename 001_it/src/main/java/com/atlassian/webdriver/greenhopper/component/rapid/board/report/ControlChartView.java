package com.atlassian.webdriver.greenhopper.component.rapid.board.report;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The control chart with its refine options (columns, non-working days).
 */
public class ControlChartView extends ChartView
{
    /**
     * Looked up again on each call, so every action works on the refine panel as it is now.
     */
    private PageElement refine()
    {
        return chartView().find(By.className("ghx-chart-refine"));
    }

    /** Toggles the column with this name in the refine options. */
    public void selectColumn(String columnName)
    {
        for (PageElement label : refine().findAll(By.cssSelector(".js-column-options label")))
        {
            if (label.getText().trim().equals(columnName))
            {
                label.click();
                // The chart redraws after the toggle, so this waits for it before returning.
                ensureChartLoaded();
                return;
            }
        }
        throw new IllegalStateException("No column " + columnName);
    }

    /** The summary of the columns chosen, as the refine options show it. */
    public String getSelectedColumns()
    {
        // The selector lists two alternatives and the first element found supplies the text.
        return refine().find(By.cssSelector(".js-column-options .ghx-selected-summary, .js-columns-summary")).getText().trim();
    }

    public void includeNonWorkingDays()
    {
        // Either selector finds the checkbox.
        final PageElement checkbox = refine().find(By.cssSelector("input.js-non-working-days, #ghx-chart-nonworking"));
        // Clicks only when unchecked, so calling this twice leaves the days included and never
        // turns them off. The chart is awaited only when a click happened.
        if (!checkbox.isSelected())
        {
            checkbox.click();
            ensureChartLoaded();
        }
    }

    public boolean isResetToDefaultEnabled()
    {
        final PageElement reset = refine().find(By.className("js-reset-to-default"));
        // False when the button is absent. Both the enabled state and a "disabled" class must
        // allow it before it counts as enabled.
        return reset.isPresent() && reset.isEnabled() && !reset.hasClass("disabled");
    }
}
