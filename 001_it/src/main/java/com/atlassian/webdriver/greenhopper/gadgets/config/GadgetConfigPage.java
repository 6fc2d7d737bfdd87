/*
 * Drives a gadget's configuration form. Each method here focuses the gadget before looking up the
 * form, and saveConfig unfocuses it after clicking submit. Binding runs waitForForm, so a bound
 * instance is only returned once the form is visible.
 */
package com.atlassian.webdriver.greenhopper.gadgets.config;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.greenhopper.gadgets.AgileGadget;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The configuration form of a boards gadget, inside the gadget's content.
 */
public class GadgetConfigPage
{
    private static final By FORM = By.cssSelector("form.ghx-gadget-config, .ghx-gadget-config form");

    @Inject
    protected PageElementFinder elementFinder;

    protected final AgileGadget gadget;

    public GadgetConfigPage(AgileGadget gadget)
    {
        this.gadget = gadget;
    }

    @WaitUntil
    public void waitForForm()
    {
        gadget.focus();
        Poller.waitUntilTrue(elementFinder.find(FORM).timed().isVisible());
    }

    /** Ticks or clears "show board name". */
    public GadgetConfigPage setShowBoardName(boolean show)
    {
        gadget.focus();
        final PageElement checkbox = elementFinder.find(FORM).find(By.name("showRapidViewName"));
        // Clicks only when the state differs, so the call is idempotent: passing true for a box
        // already ticked does nothing.
        if (checkbox.isSelected() != show)
        {
            checkbox.click();
        }
        return this;
    }

    /** Saves the form; the gadget draws its content again. */
    public void saveConfig()
    {
        gadget.focus();
        elementFinder.find(FORM).find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
        gadget.unfocus();
    }
}
