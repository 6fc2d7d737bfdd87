/*
 * Drives the gadget directory dialog through page-object elements. The page binder calls
 * waitForDialog because of @WaitUntil, so a bound instance starts with a loaded dialog. Every
 * method finds the dialog again through getDialog instead of keeping an element. The two adding
 * methods return this, so calls can be chained before simpleClose.
 */
package it.com.tormevex.gadgets.pages;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The dashboard's directory of gadgets to add.
 */
public class AddGadgetDialog
{
    /**
     * Locator of the dialog's root element, which all other lookups are scoped under.
     */
    private static final By DIALOG = By.id("gadget-dialog");

    @Inject
    private PageElementFinder elementFinder;

    private PageElement getDialog()
    {
        // Looked up anew on each call, so no element is kept between calls.
        return elementFinder.find(DIALOG);
    }

    @WaitUntil
    public void waitForDialog()
    {
        // The dialog must be visible before its inner loading indicator is checked. Otherwise the
        // false check could pass on a dialog that hasn't opened yet.
        Poller.waitUntilTrue(getDialog().timed().isVisible());
        Poller.waitUntilFalse(getDialog().find(By.className("loading")).timed().isVisible());
    }

    /** Shows every gadget of the directory, not only the first few. */
    public AddGadgetDialog loadAllVisibleGadgets()
    {
        final PageElement loadAll = getDialog().find(By.className("js-load-all"));
        // When the link isn't shown, the method does nothing and returns.
        if (loadAll.isVisible())
        {
            loadAll.click();
            // The link's disappearing is taken as the sign that loading finished.
            Poller.waitUntilFalse(loadAll.timed().isVisible());
        }
        return this;
    }

    /** Adds the gadget of that title, once, and waits until the directory says it was added. */
    public AddGadgetDialog addGadget(String title)
    {
        for (PageElement item : getDialog().findAll(By.cssSelector(".item[data-item-title], li.item")))
        {
            // The title comes from data-item-title when present, otherwise from the trimmed h3
            // text.
            final String itemTitle = item.getAttribute("data-item-title") != null
                    ? item.getAttribute("data-item-title") : item.find(By.tagName("h3")).getText().trim();
            // The match is exact and case-sensitive. The first matching item is the one added.
            if (title.equals(itemTitle))
            {
                final PageElement add = item.find(By.cssSelector(".add-dashboard-item-selector, button"));
                add.click();
                // Waits until the item gains the class "added".
                Poller.waitUntilTrue(item.timed().hasClass("added"));
                return this;
            }
        }
        // Reached when no item's title matched, including when the directory lists nothing.
        throw new IllegalStateException("No gadget titled " + title + " in the directory");
    }

    /** Closes the dialog with its close link. */
    public void simpleClose()
    {
        // Clicks the first element matching any of the three close selectors, then waits for the
        // dialog to hide.
        getDialog().find(By.cssSelector(".aui-dialog2-header-close, .cancel, .close")).click();
        Poller.waitUntilFalse(getDialog().timed().isVisible());
    }
}
