/*
 * Page object for a project's sidebar. Without a project key it uses the first sidebar on the
 * page; with one it uses the sidebar carrying that data-project-key. Items are found by link id,
 * and every item lookup goes through sidebar(), so it stays within that sidebar. The board picker
 * is opened on demand before anything is read from it or clicked in it. The navigation methods
 * click an item and bind the board or reports page that follows.
 */
package com.atlassian.webdriver.greenhopper.component;

import com.atlassian.jira.projects.pageobjects.webdriver.page.ReportsPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.webdriver.greenhopper.component.rapid.board.RapidBoard;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;

import org.openqa.selenium.By;

/**
 * The project sidebar with the boards' items (backlog, active sprints, kanban board, releases)
 * and the board picker.
 */
public class Sidebar extends AbstractComponent
{
    /**
     * Prefix of the board items' link ids, for example PLUGIN + "project-sidebar-plan-scrum".
     */
    private static final String PLUGIN = "com.pyxis.greenhopper.jira:";

    private final String projectKey;

    public Sidebar()
    {
        // With no project key, sidebar() takes the first element with class aui-sidebar.
        this(null);
    }

    public Sidebar(String projectKey)
    {
        this.projectKey = projectKey;
    }

    private PageElement sidebar()
    {
        // Project key ABC gives the selector .aui-sidebar[data-project-key='ABC'].
        return elementFinder.find(projectKey == null ? By.className("aui-sidebar")
                : By.cssSelector(".aui-sidebar[data-project-key=" + cssValue(projectKey) + "]"));
    }

    /** The host's own sidebar page object over the same element. */
    public com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar getSidebar()
    {
        // projectKey is passed on as it is, null included.
        return pageBinder.bind(com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar.class, projectKey);
    }

    public TimedCondition isSidebarPresent()
    {
        return condition(() -> sidebar().isPresent());
    }

    public TimedCondition isNavigationVisible()
    {
        return condition(() -> sidebar().find(By.cssSelector(".aui-sidebar-group, .aui-navgroup")).isVisible());
    }

    /** Expands the sidebar if it is collapsed. */
    public Sidebar ensureExpanded()
    {
        final PageElement root = elementFinder.find(By.className("aui-sidebar"));
        // Acts only when the attribute exists and is not "true", so a sidebar without
        // aria-expanded is left alone. The root is found by class even when a project key is set.
        if (root.getAttribute("aria-expanded") != null && !"true".equals(root.getAttribute("aria-expanded")))
        {
            root.find(By.className("aui-sidebar-toggle")).click();
            // Polls the same root element until the toggle has taken effect.
            waitUntil(() -> "true".equals(root.getAttribute("aria-expanded")));
        }
        return this;
    }

    public Item getPlan()
    {
        return new Item(PLUGIN + "project-sidebar-plan-scrum");
    }

    public Item getWork()
    {
        return new Item(PLUGIN + "project-sidebar-work-scrum");
    }

    public Item getKanbanWork()
    {
        return new Item(PLUGIN + "project-sidebar-work-kanban");
    }

    public Item getReleases()
    {
        return new Item("com.atlassian.jira.jira-projects-plugin:release-page");
    }

    public RapidBoard goToPlan()
    {
        getPlan().click();
        return pageBinder.bind(RapidBoard.class);
    }

    public RapidBoard goToWork()
    {
        getWork().click();
        return pageBinder.bind(RapidBoard.class);
    }

    public ReportsPage goToReports()
    {
        new Item("com.atlassian.jira.jira-projects-plugin:report-page").click();
        // The reports page is bound with the same project key, which may be null.
        return pageBinder.bind(ReportsPage.class, projectKey);
    }

    private PageElement boardPickerTrigger()
    {
        return sidebar().find(By.cssSelector(".js-board-picker-trigger, #project-sidebar-board-picker-trigger"));
    }

    private PageElement boardPicker()
    {
        // Searched across the whole page, not inside sidebar() as the trigger is.
        return elementFinder.find(By.cssSelector("#project-sidebar-board-picker, .js-board-picker-dropdown"));
    }

    public TimedCondition isBoardPickerTriggerVisible()
    {
        return condition(() -> boardPickerTrigger().isVisible());
    }

    /** True when the sidebar offers the board picker. */
    public TimedCondition isBoardPickerVisible()
    {
        // Checks the same trigger as isBoardPickerTriggerVisible.
        return condition(() -> boardPickerTrigger().isVisible());
    }

    public TimedQuery<String> getBoardPickerTriggerLabel()
    {
        return query(() -> boardPickerTrigger().getText().trim());
    }

    private void openBoardPicker()
    {
        // Clicks only when the picker is hidden. Calling it again, as the polled condition in
        // isCreateBoardItemPresent does on each poll, therefore leaves an open picker open.
        if (!boardPicker().isVisible())
        {
            boardPickerTrigger().click();
            waitUntil(() -> boardPicker().isVisible());
        }
    }

    /** The number of boards the picker lists. */
    public int getBoardPickerListSize()
    {
        openBoardPicker();
        // Counts only anchors that carry data-board-id. The list is read once, without waiting for
        // more entries.
        return boardPicker().findAll(By.cssSelector("a[data-board-id]")).size();
    }

    public TimedCondition isCreateBoardItemPresent()
    {
        return condition(() -> {
            openBoardPicker();
            return boardPicker().find(By.className("js-create-board")).isPresent();
        });
    }

    public CreateBoardDialog createNewBoard()
    {
        openBoardPicker();
        boardPicker().find(By.className("js-create-board")).click();
        return pageBinder.bind(CreateBoardDialog.class);
    }

    /** The label a project with a single board shows instead of a picker. */
    public TimedCondition isSingletonBoardLabelPresent()
    {
        return condition(() -> sidebar().find(By.className("js-singleton-board-label")).isPresent());
    }

    /** The board picker of the older sidebar, gone in this one. */
    public PageElement getOldBoardPicker()
    {
        // Searched page-wide, outside sidebar().
        return elementFinder.find(By.id("ghx-board-picker"));
    }

    /** An item of the sidebar, found by its link id. */
    public class Item
    {
        /**
         * Matched exactly against the link's data-link-id after quoting with cssValue.
         */
        private final String linkId;

        Item(String linkId)
        {
            this.linkId = linkId;
        }

        private PageElement link()
        {
            // Being an inner class, the item looks its link up inside the outer sidebar(), so it
            // belongs to that sidebar.
            return sidebar().find(By.cssSelector("a.aui-nav-item[data-link-id=" + cssValue(linkId) + "]"));
        }

        public TimedCondition isVisible()
        {
            return condition(() -> link().isVisible());
        }

        public TimedCondition isSelected()
        {
            // An item counts as selected when the link has aria-current="page" or its parent has
            // the class aui-nav-selected.
            return condition(() -> "page".equals(link().getAttribute("aria-current"))
                    || link().find(By.xpath("..")).hasClass("aui-nav-selected"));
        }

        public void click()
        {
            link().click();
        }
    }
}
