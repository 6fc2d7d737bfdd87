package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;

/**
 * The burndown chart of a board's active sprint.
 */
public class SprintBurndownGadget extends AgileGadget
{
    /**
     * Wraps the gadget's element; all behaviour comes from AgileGadget.
     */
    public SprintBurndownGadget(PageElement gadget)
    {
        super(gadget);
    }
}
