/*
 * Lists the attachments of the details view's attachments section by name, opens its options
 * drop-down and tells which view mode the section shows. The mode is read from which container
 * exists, list or thumbnails, and the attachment lookup covers both layouts.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.By;

/**
 * The attachments section of the editable details view; it shows the attachments as a list or as
 * thumbnails.
 */
public class AttachmentsSection extends DetailsViewSection
{
    public static final String SECTION_ID = "attachmentmodule";

    public AttachmentsSection()
    {
        super(SECTION_ID);
    }

    /** The attachments by file name. */
    public Map<String, AttachmentItem> getAttachments()
    {
        // A LinkedHashMap keeps the page order. If two attachments share a name, the later one
        // replaces the earlier one's value but keeps the first one's place in the order.
        final Map<String, AttachmentItem> attachments = new LinkedHashMap<>();
        // The selector covers thumbnail items, list items and a third layout, so the lookup works
        // in either view mode.
        for (PageElement element : section().findAll(By.cssSelector("#attachment_thumbnails > li, #file_attachments > li, .attachment-content")))
        {
            // The binder passes the found element to AttachmentItem's constructor.
            final AttachmentItem item = pageBinder.bind(AttachmentItem.class, element);
            attachments.put(item.getName(), item);
        }
        return attachments;
    }

    public AttachmentsOptionsDropdown openAttachmentsDropdown()
    {
        section().find(By.cssSelector(".js-attachments-options, #attachment-sorting-options-trigger, .aui-dropdown2-trigger")).click();
        return pageBinder.bind(AttachmentsOptionsDropdown.class);
    }

    public TimedCondition isInListViewMode()
    {
        // This and the thumbnail check each test for their own container, so both can be false,
        // for instance while the section is still rendering.
        return condition(() -> section().find(By.id("file_attachments")).isPresent());
    }

    public TimedCondition isInThumbnailViewMode()
    {
        return condition(() -> section().find(By.id("attachment_thumbnails")).isPresent());
    }
}
