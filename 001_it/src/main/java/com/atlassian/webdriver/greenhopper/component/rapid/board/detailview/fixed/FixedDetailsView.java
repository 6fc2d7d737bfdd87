/*
 * Navigates the read-only details view section by section. Each goTo method moves to a section by
 * its id and binds a page object for it, while the get methods bind without moving. Attachments
 * are read from the page into a map by file name.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.fixed;

import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;

import java.util.Map;

/**
 * The read-only details view, shown when the editable one is off.
 */
public class FixedDetailsView extends AbstractDetailsView
{
    @Override
    public DetailsSection goToDetailsSection()
    {
        return goToSection(DetailsSection.SECTION_ID, DetailsSection.class);
    }

    public DetailsViewSection goToCommentsSection()
    {
        // The comments and attachment sections use the generic section class, so the module id is
        // also passed as a binding argument. The dedicated section classes supply their own id in
        // their constructors.
        return goToSection("activitymodule", DetailsViewSection.class, "activitymodule");
    }

    @Override
    public IssueLinksSection goToIssueLinksSection()
    {
        return goToSection(IssueLinksSection.SECTION_ID, IssueLinksSection.class);
    }

    public DetailsViewSection goToAttachmentSection()
    {
        return goToSection("attachmentmodule", DetailsViewSection.class, "attachmentmodule");
    }

    public SubTasksSection goToSubTasksSection()
    {
        return goToSection(SubTasksSection.SECTION_ID, SubTasksSection.class);
    }

    public DetailsViewSection getCommentsSection()
    {
        // Binds the comments section without navigating to it, unlike goToCommentsSection.
        return pageBinder.bind(DetailsViewSection.class, "activitymodule");
    }

    public RapidTextAreaField getSummaryField()
    {
        // Summary and description share one field class and differ only in the field id given to
        // the binder.
        return pageBinder.bind(RapidTextAreaField.class, "summary");
    }

    public RapidTextAreaField getDescriptionField()
    {
        return pageBinder.bind(RapidTextAreaField.class, "description");
    }

    /** The attachments by file name. */
    public Map<String, AttachmentItem> getAttachments()
    {
        return AttachmentItem.listIn(elementFinder, pageBinder);
    }
}
