package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigColumn;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.Status;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Drags a status of the column configuration with the mouse and drops it on a column. The target
 * stays, so one action serves many drags; how the drop lands on the target is the subclass's.
 */
public abstract class AbstractDragAndDropAction
{
    protected final AtlassianWebDriver driver;
    /**
     * Both stay null until to and drag are called.
     */
    private PageElement target;
    private PageElement source;

    protected AbstractDragAndDropAction(AtlassianWebDriver driver)
    {
        this.driver = driver;
    }

    public AbstractDragAndDropAction to(ConfigColumn column)
    {
        this.target = column.getElement();
        return this;
    }

    public AbstractDragAndDropAction drag(Status status)
    {
        this.source = status.getElement();
        return this;
    }

    /** Runs the drag: press on the source, move in steps (so the page sees a drag), drop. */
    public void perform()
    {
        // Without both, there is nothing to press on or nowhere to drop.
        if (source == null || target == null)
        {
            throw new IllegalStateException("Both the dragged status and the target column are needed");
        }
        final Actions actions = new Actions(driver.getDriver())
                .clickAndHold(source.asWebElement())
                .moveByOffset(5, 5);
        moveToTarget(actions, target.asWebElement());
        // The 300 ms pause over the target comes before the release, so the drop happens after the
        // page has seen the hover.
        actions.pause(300).release().perform();
    }

    protected abstract void moveToTarget(Actions actions, WebElement target);
}
