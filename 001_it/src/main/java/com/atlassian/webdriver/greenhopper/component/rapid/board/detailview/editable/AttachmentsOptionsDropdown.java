/*
 * Chooses an option from the attachments section's options drop-down by the id of the option's
 * item. AttachmentsSection.openAttachmentsDropdown opens the drop-down and returns this object.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The options drop-down of the attachments section (view mode, sorting).
 */
public class AttachmentsOptionsDropdown extends AbstractComponent
{
    public enum AttachmentsOption
    {
        VIEW_MODE_LIST("attachment-view-mode-list"),
        VIEW_MODE_THUMBNAILS("attachment-view-mode-gallery");

        private final String itemId;

        AttachmentsOption(String itemId)
        {
            this.itemId = itemId;
        }
    }

    public void selectAttachmentsOption(AttachmentsOption option)
    {
        final PageElement item = elementFinder.find(By.id(option.itemId));
        // The wait gives the opening drop-down time to show the item, because WebDriver will not
        // click an element that is not visible.
        waitUntil(item::isVisible);
        item.click();
    }
}
