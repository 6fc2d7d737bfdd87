/*
 * Reads the attachments of the details view as a map keyed by displayed name, in page order.
 * listIn binds one item per attachment element on the page, and getChildren does the same for the
 * entry rows inside a zip. getType reads the data attribute when it is present and otherwise falls
 * back to the element's CSS classes.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;

/**
 * One attachment of the fixed details view; a zip lists its entries as children.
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

    static Map<String, AttachmentItem> listIn(PageElementFinder finder, PageBinder binder)
    {
        return toMap(finder.findAll(By.cssSelector("#attachmentmodule .attachment-content, #attachmentmodule li.attachment")), binder);
    }

    private static Map<String, AttachmentItem> toMap(List<PageElement> elements, PageBinder binder)
    {
        // LinkedHashMap keeps page order; when two attachments share a name, the later item
        // replaces the earlier one but keeps its position.
        final Map<String, AttachmentItem> items = new LinkedHashMap<>();
        for (PageElement element : elements)
        {
            final AttachmentItem item = binder.bind(AttachmentItem.class, element);
            items.put(item.getName(), item);
        }
        return items;
    }

    public String getName()
    {
        return item.find(By.cssSelector(".attachment-title, a")).getText().trim();
    }

    public Type getType()
    {
        final String type = item.getAttribute("data-attachment-type");
        if (type != null)
        {
            // valueOf throws IllegalArgumentException when the upper-cased attribute names no
            // constant; for example, "image" gives IMAGE but "video" throws.
            return Type.valueOf(type.toUpperCase());
        }
        final String classes = item.getAttribute("class");
        // Tries the constants in declaration order and returns the first whose marker is a
        // substring of the class list; for example, "attachment attachment-zip" gives ZIP.
        for (Type candidate : Type.values())
        {
            if (classes.contains("attachment-" + candidate.name().toLowerCase()))
            {
                return candidate;
            }
        }
        return Type.UNKNOWN;
    }

    public Map<String, AttachmentItem> getChildren()
    {
        return toMap(item.findAll(By.cssSelector(".zip-contents li")), pageBinder);
    }
}
