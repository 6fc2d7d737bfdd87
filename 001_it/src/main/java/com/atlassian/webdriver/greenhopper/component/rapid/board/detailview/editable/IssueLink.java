package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.editable;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * One link of the issue links section.
 */
public class IssueLink extends AbstractComponent
{
    private final PageElement row;

    public IssueLink(PageElement row)
    {
        this.row = row;
    }

    /** Deletes the link and confirms; returns the section, which lists the links left. */
    public IssueLinksSection delete()
    {
        // Hovers over the row first, where the delete action is reached.
        actions().moveToElement(row.asWebElement()).perform();
        row.find(By.cssSelector(".delete-link a, a.icon-delete")).click();
        // The confirm button is searched page-wide because the dialog is not inside the row.
        final PageElement confirm = elementFinder.find(By.cssSelector(".aui-dialog2 .aui-button-primary, #delete-issue-link-submit"));
        waitUntil(confirm::isVisible);
        confirm.click();
        // Binds the section only after the row is gone, so the returned list no longer includes
        // this link.
        waitUntil(() -> !row.isPresent());
        return pageBinder.bind(IssueLinksSection.class);
    }
}
