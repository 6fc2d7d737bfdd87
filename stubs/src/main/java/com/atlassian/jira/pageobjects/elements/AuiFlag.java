/*
 * Replacement, written for this suite, of the host's flag (pop-up message) page object (outside
 * code that no registry serves): a .aui-flag element whose class aui-message-TYPE gives its type,
 * closed by its .aui-close-button.
 */
package com.atlassian.jira.pageobjects.elements;

import com.atlassian.pageobjects.elements.PageElement;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

public class AuiFlag
{
    public enum Type
    {
        SUCCESS, INFO, WARNING, ERROR
    }

    private final PageElement flagElement;

    public AuiFlag(PageElement flagElement)
    {
        this.flagElement = flagElement;
    }

    public PageElement getFlagElement()
    {
        return flagElement;
    }

    /** The flag's text, without its close button's. */
    public String getMessage()
    {
        final String text = flagElement.getText().trim();
        final PageElement close = flagElement.find(By.className("aui-close-button"));
        return close.isPresent() ? StringUtils.removeEnd(text, close.getText()).trim() : text;
    }

    /** The type from the aui-message-TYPE class; null when it has none. */
    public Type getType()
    {
        for (Type type : Type.values())
        {
            if (flagElement.hasClass("aui-message-" + type.name().toLowerCase()))
            {
                return type;
            }
        }
        return null;
    }
}
