package com.atlassian.webdriver.greenhopper.dialog.jira;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The host's keyboard shortcuts help, with one section per group of shortcuts.
 */
public class KeyboardShortcutsDialog extends AbstractJiraDialog
{
    public KeyboardShortcutsDialog()
    {
        super("keyboard-shortcuts-dialog");
    }

    /** A section heading of that text shows. */
    public boolean isSectionVisible(String heading)
    {
        return anyVisibleWithText(By.tagName("h3"), heading);
    }

    /** A shortcut described by that text shows. */
    public boolean isSingleShortcutVisible(String description)
    {
        // A description in a dd, dt or li element all count.
        return anyVisibleWithText(By.cssSelector("dd, dt, li"), description);
    }

    /**
     * True on the first visible element whose trimmed text equals the text exactly, case included.
     * Hidden matches are ignored; false when none match.
     */
    private boolean anyVisibleWithText(By by, String text)
    {
        for (PageElement element : getDialog().findAll(by))
        {
            if (element.isVisible() && element.getText().trim().equals(text))
            {
                return true;
            }
        }
        return false;
    }
}
