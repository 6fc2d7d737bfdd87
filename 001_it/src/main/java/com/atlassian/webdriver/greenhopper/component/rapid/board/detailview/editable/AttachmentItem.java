/*
 * Wraps one attachment element of the attachments section: it reads the attachment's name and type
 * and deletes it through the confirmation dialog. The type comes from a data attribute when that
 * is set; otherwise it is read from the element's class names.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * One attachment of the attachments section: its type comes from the icon it renders with; a zip
 * lists its entries as children.
 */
public class AttachmentItem extends AbstractComponent
{
    public enum Type
    {
        IMAGE, PLAIN, ZIP, PDF, UNKNOWN
    }

    private final PageElement item;

    public AttachmentItem(PageElement item)
    {
        this.item = item;
    }

    public String getName()
    {
        return item.find(By.cssSelector(".attachment-title, .ghx-attachment-title, a")).getText().trim();
    }

    public Type getType()
    {
        final String type = item.getAttribute("data-attachment-type");
        if (type != null)
        {
            // For example, "zip" becomes ZIP. A value outside the enum makes valueOf throw
            // IllegalArgumentException.
            return Type.valueOf(type.toUpperCase());
        }
        final String classes = item.getAttribute("class");
        // The enum values are tried in declaration order, using a substring test on the class
        // attribute. A class "attachment-pdf" gives PDF, and an element with no matching class
        // gives UNKNOWN.
        for (Type candidate : Type.values())
        {
            if (classes.contains("attachment-" + candidate.name().toLowerCase()))
            {
                return candidate;
            }
        }
        return Type.UNKNOWN;
    }

    /** Deletes the attachment and confirms. */
    public void delete()
    {
        actions().moveToElement(item.asWebElement()).perform();
        item.find(By.cssSelector(".attachment-delete a, .icon-delete")).click();
        // The confirm button is looked up on the whole page rather than inside the item, and it is
        // clicked only after it becomes visible.
        final PageElement confirm = elementFinder.find(By.cssSelector(".aui-dialog2 .aui-button-primary, #delete-attachment-submit"));
        waitUntil(confirm::isVisible);
        confirm.click();
        // The method returns only after the item element has left the page.
        waitUntil(() -> !item.isPresent());
    }
}
