/*
 * Replacement, written for this suite, of the host's global flags page object (outside code that
 * no registry serves): the flags shown in #aui-flag-container.
 */
package com.atlassian.jira.pageobjects.elements;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openqa.selenium.By;

public class GlobalFlags
{
    @Inject
    protected PageElementFinder elementFinder;

    public TimedCondition flagContainerPresent()
    {
        return elementFinder.find(By.id("aui-flag-container")).timed().isPresent();
    }

    /** The flags visible now. */
    public List<AuiFlag> getFlags()
    {
        return elementFinder.findAll(By.cssSelector("#aui-flag-container .aui-flag")).stream()
                .filter(PageElement::isVisible).map(AuiFlag::new).collect(Collectors.toList());
    }

    /** The visible flag whose message contains the text, or null. */
    public AuiFlag getFlagWithText(String text)
    {
        return getFlags().stream().filter(flag -> flag.getMessage().contains(text)).findFirst().orElse(null);
    }
}
