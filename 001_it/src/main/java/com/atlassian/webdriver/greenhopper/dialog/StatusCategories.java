package com.atlassian.webdriver.greenhopper.dialog;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigStatus;

import java.util.Locale;

import org.openqa.selenium.By;

/**
 * Picks a status category in the category select of the status and column dialogs.
 */
final class StatusCategories
{
    private StatusCategories()
    {
    }

    /** The option whose value or text is the category's name (case ignored) is selected. */
    static void select(PageElement categorySelect, ConfigStatus.Categories category)
    {
        // The enum name becomes the label form, so a constant named IN_PROGRESS is matched as "in
        // progress".
        final String wanted = category.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        for (PageElement option : categorySelect.findAll(By.tagName("option")))
        {
            // A missing value attribute counts as empty, so that option can only match by its
            // text.
            final String value = option.getValue() == null ? "" : option.getValue().toLowerCase(Locale.ROOT);
            final String text = option.getText().trim().toLowerCase(Locale.ROOT);
            if (value.equals(wanted) || text.equals(wanted))
            {
                // The first matching option wins; later options are not checked.
                option.select();
                return;
            }
        }
        throw new IllegalStateException("No status category option for " + category);
    }
}
