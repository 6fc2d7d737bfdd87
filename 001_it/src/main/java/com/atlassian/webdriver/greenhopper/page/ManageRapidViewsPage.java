/*
 * Page object for the list of boards. Binding waits for the page container and then for its
 * loading marker to disappear. Each action that changes the list (text filter, type filter, page
 * change) ends with the same loading wait, so later reads through RapidViewList see the updated
 * rows. Whether recent or all boards show is read from which of the two toggle links is visible.
 * RapidViewList binds each table row as a RapidViewListRow by its board id.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.management.RapidViewListRow;
import com.atlassian.webdriver.greenhopper.data.KeyboardShortcut;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.openqa.selenium.By;

/**
 * The page listing the boards (ManageRapidViews.jspa): recent or all boards, filtered by text and
 * type, a page at a time.
 */
public class ManageRapidViewsPage extends AbstractGreenHopperPage
{
    public static final String PAGE_ID = "ghx-manage-views";
    private static final By TEXT_FILTER = By.id("ghx-manage-views-filter-text");

    @Override
    public String getUrl()
    {
        return "/secure/ManageRapidViews.jspa";
    }

    @WaitUntil
    public void waitForPage()
    {
        Poller.waitUntilTrue(isAt());
        // The container can show before its rows have loaded, so the method also waits for the
        // loading marker inside the container to go away.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector("#" + PAGE_ID + " .ghx-loading")).timed().isVisible());
    }

    public TimedCondition isAt()
    {
        return elementFinder.find(By.id(PAGE_ID)).timed().isVisible();
    }

    public RapidViewList getRapidViewList()
    {
        return pageBinder.bind(RapidViewList.class);
    }

    public boolean hasRapidViews()
    {
        // Binds a new list each time, so the check reflects the rows present now.
        return !getRapidViewList().isEmpty();
    }

    /** The page shows the recently visited boards (and can switch to all). */
    public boolean hasRecentRapidViews()
    {
        // Read from the show-all link, which is offered while the recent list shows;
        // isShowingAllBoards reads the opposite link.
        return elementFinder.find(By.id("ghx-manage-views-show-all")).isVisible();
    }

    public boolean isShowingAllBoards()
    {
        return elementFinder.find(By.id("ghx-manage-views-show-recent")).isVisible();
    }

    public void showAllRapidViews()
    {
        elementFinder.find(By.id("ghx-manage-views-show-all")).click();
        // Treats the opposite link appearing as proof that the switch happened.
        Poller.waitUntilTrue(elementFinder.find(By.id("ghx-manage-views-show-recent")).timed().isVisible());
    }

    public void showRecentRapidViews()
    {
        elementFinder.find(By.id("ghx-manage-views-show-recent")).click();
        Poller.waitUntilTrue(elementFinder.find(By.id("ghx-manage-views-show-all")).timed().isVisible());
    }

    /** The header's boards menu lists recent boards. */
    public boolean hasRecentBoardsDropdown()
    {
        // Opens the menu, checks whether it has a recent boards section, then clicks the trigger
        // again to close it, leaving the header as it was found.
        elementFinder.find(By.id("greenhopper_menu")).click();
        final PageElement menu = elementFinder.find(By.id("greenhopper_menu-content"));
        Poller.waitUntilTrue(menu.timed().isVisible());
        final boolean hasRecent = menu.find(By.id("ghx-recent-boards")).isPresent();
        elementFinder.find(By.id("greenhopper_menu")).click();
        return hasRecent;
    }

    public ManageRapidViewsPage filterByText(String text)
    {
        final PageElement filter = elementFinder.find(TEXT_FILTER);
        // Clears first so that the text replaces any earlier filter instead of being added to it.
        filter.clear().type(text);
        waitForList();
        return this;
    }

    public ManageRapidViewsPage clearTextFilter()
    {
        elementFinder.find(TEXT_FILTER).clear();
        waitForList();
        return this;
    }

    /** Toggles the board type filter ("scrum" or "kanban"). */
    public ManageRapidViewsPage toggleTypeFilter(String type)
    {
        elementFinder.find(By.cssSelector(".js-type-filter[data-type='" + type + "']")).click();
        waitForList();
        return this;
    }

    public boolean hasPagination()
    {
        return elementFinder.find(By.className("ghx-pagination")).isVisible();
    }

    public ManageRapidViewsPage goToPage(int pageNumber)
    {
        elementFinder.find(By.cssSelector(".ghx-pagination [data-page='" + pageNumber + "']")).click();
        // Waits for the chosen page number to become active before the loading wait, so that wait
        // cannot pass on the old page.
        Poller.waitUntilTrue(elementFinder.find(By.cssSelector(".ghx-pagination .active[data-page='" + pageNumber + "']")).timed().isPresent());
        waitForList();
        return this;
    }

    public CreateBoardDialog startCreateBoard()
    {
        elementFinder.find(By.id("ghx-manage-views-create")).click();
        return pageBinder.bind(CreateBoardDialog.class);
    }

    /** Types the shortcut's keys into the page. */
    public ManageRapidViewsPage execKeyboardShortcut(KeyboardShortcut shortcut)
    {
        typeShortcutKeys(shortcut.getKeys());
        return this;
    }

    private void waitForList()
    {
        // Returns as soon as the marker is not visible, including when no reload was started.
        Poller.waitUntilFalse(elementFinder.find(By.cssSelector("#" + PAGE_ID + " .ghx-loading")).timed().isVisible());
    }

    /** The table of boards. */
    public static class RapidViewList
    {
        /**
         * Selects only rows that carry a data-rapid-view-id, so table rows without a board id are
         * not counted or bound.
         */
        private static final By ROW = By.cssSelector("#ghx-manage-views-table tbody tr[data-rapid-view-id]");

        @Inject
        private PageElementFinder elementFinder;

        @Inject
        private PageBinder pageBinder;

        public List<RapidViewListRow> getRows()
        {
            final List<RapidViewListRow> rows = new ArrayList<>();
            for (PageElement row : elementFinder.findAll(ROW))
            {
                // The board id is parsed with Long.valueOf; a value that is not a number throws
                // NumberFormatException.
                rows.add(pageBinder.bind(RapidViewListRow.class, Long.valueOf(row.getAttribute("data-rapid-view-id"))));
            }
            return rows;
        }

        public boolean isEmpty()
        {
            return elementFinder.findAll(ROW).isEmpty();
        }

        /** The first row of a board of that name, or null. */
        public RapidViewListRow getRowByViewName(String name)
        {
            for (PageElement row : elementFinder.findAll(ROW))
            {
                // Compares the trimmed name exactly, in table order, so with duplicate names the
                // earliest row is returned.
                if (row.find(By.className("ghx-rapid-view-name")).getText().trim().equals(name))
                {
                    return pageBinder.bind(RapidViewListRow.class, Long.valueOf(row.getAttribute("data-rapid-view-id")));
                }
            }
            return null;
        }
    }
}
