package com.atlassian.webdriver.greenhopper.gadgets;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.gadgets.config.GadgetConfigPage;

import it.com.tormevex.gadgets.pages.Gadget;

import org.openqa.selenium.By;

/**
 * A gadget of the boards plug-in: it draws a board's data, optionally under the board's name, after
 * its configuration form is saved.
 */
public abstract class AgileGadget extends Gadget
{
    protected AgileGadget(PageElement gadget)
    {
        super(gadget);
    }

    /** The content is drawn (the configuration form is gone). */
    public TimedCondition hasRendered()
    {
        // Both must hold: the content must show and the configuration form must be gone.
        return contentCondition(() -> isShown(By.className("ghx-gadget-content")) && !isShown(By.className("ghx-gadget-config")));
    }

    public TimedCondition hasBoardNameDisplayed()
    {
        return contentCondition(() -> isShown(By.className("ghx-gadget-board-name")));
    }

    /** The configuration form a newly added gadget shows. */
    public GadgetConfigPage bindConfigurationPage()
    {
        // Binding waits until the form is visible.
        return pageBinder.bind(GadgetConfigPage.class, this);
    }

    /** Opens the configuration form through the gadget's menu. */
    public GadgetConfigPage edit()
    {
        clickEdit();
        return bindConfigurationPage();
    }

    private boolean isShown(By by)
    {
        final PageElement element = elementFinder.find(by);
        // An element counts as shown only when it is both present and visible.
        return element.isPresent() && element.isVisible();
    }
}
