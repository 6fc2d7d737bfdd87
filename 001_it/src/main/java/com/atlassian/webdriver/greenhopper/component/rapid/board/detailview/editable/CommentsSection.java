/*
 * Page object for the comments part of the editable details view. It reads the listed comments,
 * waits for their texts, and opens the add-comment field. Comments are found as elements with the
 * activity-comment class and an id. Each is bound to an ActivityComment by that id, so later reads
 * look the element up again rather than holding it. Opening the field clicks whichever trigger is
 * visible, then waits on the AddCommentModule's text area.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.DetailsViewSection;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment.ActivityComment;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment.AddCommentModule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;

import static org.junit.Assert.assertEquals;

/**
 * The comments section of the editable details view.
 */
public class CommentsSection extends DetailsViewSection
{
    /**
     * Passed to the base section, used to build the text area selector in
     * ensureTextFieldInViewPort, and used by EditableDetailsView to navigate here.
     */
    public static final String SECTION_ID = "activitymodule";

    public CommentsSection()
    {
        super(SECTION_ID);
    }

    public List<ActivityComment> getAllComments()
    {
        // The [id] part skips comment elements that have no id, since binding needs one; the list
        // follows document order.
        return section().findAll(By.cssSelector(".activity-comment[id]")).stream()
                .map(comment -> pageBinder.bind(ActivityComment.class, comment.getAttribute("id")))
                .collect(Collectors.toList());
    }

    /** Waits until the comments read these texts, oldest first. */
    public void assertHasCommentsInOrder(String... comments)
    {
        final List<String> expected = Arrays.asList(comments);
        // Polls until the texts match exactly, in the same order and count.
        waitUntil(() -> expected.equals(getAllComments().stream().map(ActivityComment::getText).collect(Collectors.toList())));
        // Reads the comments again and compares them with the expected list, so the failure
        // message reports expected and actual texts.
        assertEquals(expected, getAllComments().stream().map(ActivityComment::getText).collect(Collectors.toList()));
    }

    /** Clicks the add comment trigger so that the comment field opens. */
    public CommentsSection openCommentField()
    {
        final PageElement trigger = section().find(By.cssSelector(".js-comment-trigger, #footer-comment-button, .ghx-add-comment"));
        // The trigger may be absent or hidden, for example when the field is already open; the
        // click is skipped then and only the wait below runs.
        if (trigger.isPresent() && trigger.isVisible())
        {
            trigger.click();
        }
        waitUntil(() -> getAddCommentModule().getCommentField().isVisible());
        return this;
    }

    public AddCommentModule getAddCommentModule()
    {
        return pageBinder.bind(AddCommentModule.class);
    }

    public void ensureTextFieldInViewPort()
    {
        // Builds '#activitymodule textarea', so the text area must be a descendant of this
        // section.
        waitUntil(() -> isInViewPort(By.cssSelector("#" + SECTION_ID + " textarea")));
    }
}
