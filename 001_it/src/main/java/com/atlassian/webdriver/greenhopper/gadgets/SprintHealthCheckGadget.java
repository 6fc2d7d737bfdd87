package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The health of a board's active sprint.
 */
public class SprintHealthCheckGadget extends AgileGadget
{
    public SprintHealthCheckGadget(PageElement gadget)
    {
        super(gadget);
    }

    /** The gadget's drawn content; the browser stays in the gadget's frame to read it. */
    public PageElement getContent()
    {
        // Found inside the gadget's content. Callers must leave the gadget's frame before using
        // the rest of the page.
        return findInContent(By.className("ghx-gadget-content"));
    }
}
