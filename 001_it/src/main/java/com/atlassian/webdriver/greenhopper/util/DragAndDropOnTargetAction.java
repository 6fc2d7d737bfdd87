/*
 * Ends the drag on the target's centre: the pointer moves there, pauses 200 ms and moves onto it
 * again, and then the base class pauses and releases.
 */
package com.atlassian.webdriver.greenhopper.util;

import com.atlassian.webdriver.AtlassianWebDriver;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Drops on the middle of the target.
 */
public class DragAndDropOnTargetAction extends AbstractDragAndDropAction
{
    public DragAndDropOnTargetAction(AtlassianWebDriver driver)
    {
        super(driver);
    }

    @Override
    protected void moveToTarget(Actions actions, WebElement target)
    {
        actions.moveToElement(target).pause(200).moveToElement(target);
    }
}
