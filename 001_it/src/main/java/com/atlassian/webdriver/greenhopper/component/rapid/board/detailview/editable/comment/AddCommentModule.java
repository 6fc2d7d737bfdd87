/*
 * Page object for the add-comment form, found under the activity module or as the details view's
 * comment form. Typing first opens the field when it is hidden. Submitting waits until the field
 * is hidden or emptied, which is taken as the comment having been sent.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable.comment;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The add comment form at the comments section of the editable details view.
 */
public class AddCommentModule extends AbstractComponent
{
    private PageElement form()
    {
        // Two selectors for the form; the first element that matches either one is used.
        return elementFinder.find(By.cssSelector("#activitymodule form, #ghx-detail-view form.ghx-comment-form"));
    }

    public PageElement getCommentField()
    {
        return form().find(By.tagName("textarea"));
    }

    public AddCommentModule typeIntoCommentField(String comment)
    {
        final PageElement field = getCommentField();
        // A hidden field is opened by clicking the trigger under the activity module, then typing
        // waits for the field to show.
        if (!field.isVisible())
        {
            elementFinder.find(By.cssSelector("#activitymodule .js-comment-trigger, #activitymodule .ghx-add-comment")).click();
            waitUntil(field::isVisible);
        }
        field.type(comment);
        return this;
    }

    public void submitComment()
    {
        final PageElement field = getCommentField();
        form().find(By.cssSelector("[type=submit], .aui-button-primary")).click();
        // The field is captured before the click; the wait accepts either a hidden field or an
        // empty value as completion.
        waitUntil(() -> !field.isVisible() || field.getValue().isEmpty());
    }
}
