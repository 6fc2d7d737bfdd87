/*
 * Navigates the editable details view. The goTo methods pass a section id and class to goToSection
 * from the base view, while the get methods only bind the section and do not go through
 * goToSection. The summary and description are bound as RapidTextAreaField with their field ids.
 * Attachment reads go through the attachments section, and waitForAttachments polls it until the
 * map is non-empty. The issue links check is wrapped as a TimedCondition, so callers can wait on
 * it instead of reading it once.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;

import java.util.Map;

/**
 * The details view whose fields are edited in place.
 */
public class EditableDetailsView extends AbstractDetailsView
{
    @Override
    public DetailsSection goToDetailsSection()
    {
        return goToSection(DetailsSection.SECTION_ID, DetailsSection.class);
    }

    public CommentsSection goToCommentsSection()
    {
        return goToSection(CommentsSection.SECTION_ID, CommentsSection.class);
    }

    @Override
    public IssueLinksSection goToIssueLinksSection()
    {
        return goToSection(IssueLinksSection.SECTION_ID, IssueLinksSection.class);
    }

    public AttachmentsSection goToAttachmentSection()
    {
        return goToSection(AttachmentsSection.SECTION_ID, AttachmentsSection.class);
    }

    public SubTasksSection goToSubTasksSection()
    {
        // Sub-tasks have no SECTION_ID constant; this literal must match the one in the
        // SubTasksSection constructor.
        return goToSection("view-subtasks", SubTasksSection.class);
    }

    public IssuesInEpicSection goToIssuesInEpicSection()
    {
        return goToSection(IssuesInEpicSection.SECTION_ID, IssuesInEpicSection.class);
    }

    /**
     * Unlike goToDetailsSection, this does not go through goToSection.
     */
    public DetailsSection getDetailsSection()
    {
        return pageBinder.bind(DetailsSection.class);
    }

    public CommentsSection getCommentsSection()
    {
        return pageBinder.bind(CommentsSection.class);
    }

    public AttachmentsSection getAttachmentSection()
    {
        return pageBinder.bind(AttachmentsSection.class);
    }

    public TimeTrackingSection getTimeTrackingSection()
    {
        return pageBinder.bind(TimeTrackingSection.class);
    }

    public RapidTextAreaField getSummaryField()
    {
        return pageBinder.bind(RapidTextAreaField.class, "summary");
    }

    public RapidTextAreaField getDescriptionField()
    {
        return pageBinder.bind(RapidTextAreaField.class, "description");
    }

    public Map<String, AttachmentItem> getAttachments()
    {
        return getAttachmentSection().getAttachments();
    }

    /** Waits until the attachments section lists at least one attachment, then returns them. */
    public Map<String, AttachmentItem> waitForAttachments()
    {
        waitUntil(() -> !getAttachments().isEmpty());
        // Reads the attachments again after the wait, so the returned map reflects the list at
        // return time and may hold more items than when the wait passed.
        return getAttachments();
    }

    public boolean isDetailsSectionDisplayed()
    {
        return getDetailsSection().isDisplayed();
    }

    public TimedCondition isIssueLinksSectionDisplayedCondition()
    {
        // Each poll binds a new IssueLinksSection, so the check follows the page as it changes.
        return condition(() -> pageBinder.bind(IssueLinksSection.class).isDisplayed());
    }
}
