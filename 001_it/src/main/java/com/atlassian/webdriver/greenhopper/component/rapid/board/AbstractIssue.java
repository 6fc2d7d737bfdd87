/*
 * Models one issue card on a board, identified by its key; each subclass supplies the css
 * selector, and every lookup finds the element again through it, so each call reads the page as it
 * is now. The selecting actions click, wait for the ghx-selected class and return the concrete
 * subtype through self(), so calls can be chained. The details view is reached by handing select
 * to a helper that binds the view, then polling until that view shows this key.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.board;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;
import com.atlassian.webdriver.greenhopper.component.rapid.board.detailview.AbstractDetailsView;
import com.atlassian.webdriver.greenhopper.component.rapid.board.plan.IssueContextMenu;
import com.atlassian.webdriver.greenhopper.util.DetailsViewHelper;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;

/**
 * An issue card on a board (work mode card or plan mode backlog row), found by its issue key.
 *
 * @param <T> the concrete issue type, returned by the selecting actions
 */
public abstract class AbstractIssue<T extends AbstractIssue<T>> extends AbstractComponent
{
    /**
     * Fixed at construction; getKey returns it without reading the page, unlike getId and
     * getSummary.
     */
    protected final String issueKey;

    protected AbstractIssue(String issueKey)
    {
        this.issueKey = issueKey;
    }

    /** The css selector of the issue's element. */
    protected abstract String selector();

    public By by()
    {
        return By.cssSelector(selector());
    }

    protected PageElement element()
    {
        return elementFinder.find(by());
    }

    @SuppressWarnings("unchecked")
    protected T self()
    {
        return (T) this;
    }

    public String getKey()
    {
        return issueKey;
    }

    public int getId()
    {
        // Parses the card's data-issue-id attribute; a missing or non-numeric value makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(element().getAttribute("data-issue-id"));
    }

    public String getSummary()
    {
        return element().find(By.className("ghx-summary")).getText().trim();
    }

    public boolean isPresent()
    {
        return element().isPresent();
    }

    public boolean isSelected()
    {
        return element().hasClass("ghx-selected");
    }

    public TimedCondition isFlagged()
    {
        return condition(() -> element().hasClass("ghx-flagged"));
    }

    public T select()
    {
        element().click();
        // The wait keeps the caller from acting before the board has marked the card as selected.
        waitUntil(this::isSelected);
        return self();
    }

    public T shiftSelect()
    {
        // The click is made with Shift held, and the method then waits like select does.
        clickWith(Keys.SHIFT, by());
        waitUntil(this::isSelected);
        return self();
    }

    public T ensureIsSelected()
    {
        if (!isSelected())
        {
            select();
        }
        waitUntil(this::isSelected);
        return self();
    }

    public T ensureNotPresent()
    {
        waitUntil(() -> !isPresent());
        return self();
    }

    public T scrollIntoView()
    {
        scrollIntoView(by());
        return self();
    }

    public IssueContextMenu activateContextMenu()
    {
        rightClick(by());
        return pageBinder.bind(IssueContextMenu.class);
    }

    /** Selects the issue if needed and binds the details view the board shows for it. */
    @SuppressWarnings("unchecked")
    public <V extends AbstractDetailsView> V openDetailsView()
    {
        final DetailsViewHelper helper = pageBinder.bind(DetailsViewHelper.class);
        // The cast is unchecked: the caller's V must match the view the helper binds, or the
        // mismatch surfaces only where the caller uses the result.
        final V view = (V) helper.getDetailsView(this::select);
        // The view may still show a previously selected issue, so this polls until it shows this
        // issue's key before returning it.
        Poller.waitUntilTrue(view.waitForIssueKey(issueKey));
        return view;
    }
}
