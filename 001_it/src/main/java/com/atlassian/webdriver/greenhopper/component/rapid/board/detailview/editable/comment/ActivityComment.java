/*
 * Page object for one comment. It holds only the comment's element id and finds the element again
 * on each access, so it keeps working if the list is re-rendered. Edit and delete both hover over
 * the comment first and then click its action link. Both then wait for the page to show the
 * change.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * One comment of the comments section, found by its element id.
 */
public class ActivityComment extends AbstractComponent
{
    /**
     * Id attribute of the comment element, as read by CommentsSection.getAllComments.
     */
    private final String commentId;

    public ActivityComment(String commentId)
    {
        this.commentId = commentId;
    }

    private PageElement comment()
    {
        return elementFinder.find(By.id(commentId));
    }

    public String getText()
    {
        return comment().find(By.cssSelector(".action-body")).getText().trim();
    }

    /** Edits the comment in place and saves it. */
    public ActivityComment edit(String text)
    {
        // Hovers before clicking so the edit link is reached through the pointer over the comment.
        hover(By.id(commentId));
        comment().find(By.cssSelector(".edit-comment, a[id^='edit_comment']")).click();
        final PageElement field = comment().find(By.tagName("textarea"));
        waitUntil(field::isVisible);
        field.clear().type(text);
        comment().find(By.cssSelector("[type=submit], .aui-button-primary")).click();
        // The edit counts as done only when the text area has gone and the comment body reads back
        // as the new text.
        waitUntil(() -> !field.isPresent() && text.equals(getText()));
        return this;
    }

    /** Deletes the comment and confirms. */
    public void delete()
    {
        hover(By.id(commentId));
        comment().find(By.cssSelector(".delete-comment, a[id^='delete_comment']")).click();
        final PageElement confirm = elementFinder.find(By.cssSelector(".aui-dialog2 .aui-button-primary, #comment-delete-submit"));
        waitUntil(confirm::isVisible);
        confirm.click();
        // The element is looked up by id again, so the wait ends when no element with that id
        // remains.
        waitUntil(() -> !comment().isPresent());
    }
}
