package it.com.tormevex.greenhopper.sidebar;

import com.atlassian.functest.greenhopper.rest.internal.model.welcome.CreatedProjectAndBoard;
import com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar.Sidebar.SidebarLink;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.Init;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.AtlassianWebDriver;
import com.atlassian.webdriver.greenhopper.component.Sidebar;
import com.atlassian.webdriver.greenhopper.dialog.CreateBoardDialog;
import com.atlassian.webdriver.greenhopper.util.TimedMatchers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.interactions.Actions;

import static org.hamcrest.MatcherAssert.assertThat;

/**
 * Checks the project sidebar of a created project on the page the browser shows, one expectation
 * after the other. Bound through the page binder with the project.
 *
 * @param <V> the concrete validator, returned by each expectation
 */
abstract class AbstractProjectSidebarValidator<V extends AbstractProjectSidebarValidator<V>>
{
    /**
     * Either header markup matches: a nav heading link, or a link inside the h1.
     */
    private static final By TITLE_LINK = By.cssSelector(".aui-sidebar .aui-sidebar-header .aui-nav-heading a, .aui-sidebar .aui-sidebar-header h1 a");

    @Inject
    protected PageBinder pageBinder;

    @Inject
    protected PageElementFinder elementFinder;

    @Inject
    protected AtlassianWebDriver driver;

    protected final CreatedProjectAndBoard projectAndBoard;
    protected Sidebar sidebar;

    protected AbstractProjectSidebarValidator(CreatedProjectAndBoard projectAndBoard)
    {
        this.projectAndBoard = projectAndBoard;
    }

    @Init
    public void bindSidebar()
    {
        sidebar = pageBinder.bind(Sidebar.class, projectAndBoard.project.key);
    }

    /**
     * The cast holds as long as each subclass passes itself as V.
     */
    @SuppressWarnings("unchecked")
    private V self()
    {
        return (V) this;
    }

    /** The sidebar's links are exactly these, in this order. */
    public V expectLinksInOrder(String... names)
    {
        // Expanded first so that the links and their names are shown.
        sidebar.ensureExpanded();
        // Retried until the names equal the list exactly, with the same count and order. Extra,
        // missing or reordered links keep it waiting until it times out.
        TimedMatchers.waitUntil("sidebar links in order", this::linkNames, Matchers.equalTo(Arrays.asList(names)));
        return self();
    }

    /** The create board item is there and opens the create board dialog, which is then closed. */
    public V expectCreateBoardActionExistedAndWork()
    {
        Poller.waitUntilTrue("create board item", sidebar.isCreateBoardItemPresent());
        final CreateBoardDialog dialog = sidebar.createNewBoard();
        assertThat("create board dialog", dialog.isVisible(), Matchers.is(true));
        // Escape closes the dialog. Waiting for it to close keeps the next expectation from seeing
        // it.
        new Actions(driver.getDriver()).sendKeys(Keys.ESCAPE).perform();
        dialog.waitUntilClosed();
        return self();
    }

    /** The board picker shows and lists that many boards. */
    public V expectBoardPickerExistedAndWork(int boardCount)
    {
        Poller.waitUntilTrue("board picker", sidebar.isBoardPickerTriggerVisible());
        // The count is read once, not polled, after the trigger has shown.
        assertThat("boards in the picker", sidebar.getBoardPickerListSize(), Matchers.is(boardCount));
        return self();
    }

    /** The sidebar's title is the project's name, linking to the project's summary. */
    public V expectTitleIsProjectNameWithLinkToProjectSummary()
    {
        final PageElement title = elementFinder.find(TITLE_LINK);
        Poller.waitUntilTrue(title.timed().isVisible());
        // Trimmed, so whitespace around the name does not fail the match.
        assertThat("sidebar title", title.getText().trim(), Matchers.is(projectAndBoard.project.name));
        assertThat("sidebar title link", title.getAttribute("href"),
                Matchers.containsString("/projects/" + projectAndBoard.project.key + "/summary"));
        return self();
    }

    private List<String> linkNames()
    {
        // Reads the links as they are now. The waiting is done by the caller's waitUntil.
        return sidebar.getSidebar().getAllSidebarLinks().now().stream().map(SidebarLink::getName).collect(Collectors.toList());
    }
}
