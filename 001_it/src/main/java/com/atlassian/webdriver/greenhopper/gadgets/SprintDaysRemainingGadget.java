package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;

/**
 * The days left in a board's active sprint.
 */
public class SprintDaysRemainingGadget extends AgileGadget
{
    /**
     * Wraps the gadget's element; all behaviour comes from AgileGadget.
     */
    public SprintDaysRemainingGadget(PageElement gadget)
    {
        super(gadget);
    }
}
