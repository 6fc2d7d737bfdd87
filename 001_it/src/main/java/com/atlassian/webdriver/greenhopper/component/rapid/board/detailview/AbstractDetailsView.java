package com.atlassian.webdriver.greenhopper.component.rapid.board.detailview;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.AbstractComponent;

import org.openqa.selenium.By;

/**
 * The details view of the selected issue on a board; the fixed and the editable views share it.
 */
public abstract class AbstractDetailsView extends AbstractComponent
{
    public static final String DETAIL_VIEW_ID = "ghx-detail-view";

    protected PageElement view()
    {
        return elementFinder.find(By.id(DETAIL_VIEW_ID));
    }

    protected PageElement issueElement()
    {
        return view().find(By.id("ghx-detail-issue"));
    }

    public boolean isOpen()
    {
        // The view container alone is not enough; it must also hold an issue element.
        return view().isPresent() && view().isVisible() && issueElement().isPresent();
    }

    @WaitUntil
    public void waitUntilVisible()
    {
        waitUntil(this::isOpen);
    }

    public void waitUntilClosed()
    {
        waitUntil(() -> !isOpen());
    }

    public String getIssueKey()
    {
        return issueElement().getAttribute("data-issuekey");
    }

    /** True once the view shows the issue with this key. */
    public TimedCondition waitForIssueKey(String issueKey)
    {
        // isOpen() is checked before the attribute is read. A null key from the page gives false,
        // but issueKey itself must not be null.
        return condition(() -> isOpen() && issueKey.equals(getIssueKey()));
    }

    public void closeDetailsView()
    {
        view().find(By.cssSelector("#ghx-detail-head .js-detailclose")).click();
        waitUntilClosed();
    }

    /** Closes the view with the board's toggle-details shortcut. */
    public void closeDetailsViewKeyboardShortcut()
    {
        // The shortcut toggles the view. Pressed while the view is closed, it opens it and the
        // wait below does not hold.
        pressKey("t");
        waitUntilClosed();
    }

    public IssueToolsMenu openToolsMenu()
    {
        view().find(By.cssSelector("#ghx-detail-head .js-issueactions-trigger, #ghx-detail-head .ghx-actions-tools")).click();
        final IssueToolsMenu menu = pageBinder.bind(IssueToolsMenu.class);
        // Binding does not wait for the drop-down to show, so this does.
        waitUntil(() -> menu.getView().isVisible());
        return menu;
    }

    public Breadcrumbs getBreadcrumbs()
    {
        return pageBinder.bind(Breadcrumbs.class);
    }

    /** Clicks the section's entry in the view's navigation and binds the section once it shows. */
    protected <S extends DetailsViewSection> S goToSection(String sectionId, Class<S> sectionClass, Object... args)
    {
        // Example: "attachmentmodule" clicks the nav link with href "#attachmentmodule". args go
        // to the section's binding.
        view().find(By.cssSelector("#ghx-detail-nav a[href='#" + sectionId + "']")).click();
        final S section = pageBinder.bind(sectionClass, args);
        section.waitUntilVisible();
        return section;
    }

    public abstract <S> S goToDetailsSection();

    public abstract <S> S goToIssueLinksSection();
}
