package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;

/**
 * The wallboard of a board's work mode.
 */
public class AgileWallboardGadget extends AgileGadget
{
    /**
     * Wraps the gadget's element; all behaviour comes from AgileGadget.
     */
    public AgileWallboardGadget(PageElement gadget)
    {
        super(gadget);
    }
}
