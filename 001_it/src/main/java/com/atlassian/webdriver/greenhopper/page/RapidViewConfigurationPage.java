/*
 * Page object for a board's configuration page, opened by board id. Binding waits until the
 * configuration container shows. The getters read the board's name and administrators as trimmed
 * text, and bind the tabs and the kanban sub-filter editor on the same page.
 */
package com.atlassian.webdriver.greenhopper.page;

import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.ConfigurationTabs;
import com.atlassian.webdriver.greenhopper.component.rapid.configuration.JqlEditField;

import org.openqa.selenium.By;

/**
 * A board's configuration page (RapidView.jspa?rapidView=..&tab=..).
 */
public class RapidViewConfigurationPage extends AbstractGreenHopperPage
{
    public static final String CONFIG_ID = "ghx-config";

    private final Long rapidViewId;

    public RapidViewConfigurationPage()
    {
        this(null);
    }

    public RapidViewConfigurationPage(Long rapidViewId)
    {
        this.rapidViewId = rapidViewId;
    }

    @Override
    public String getUrl()
    {
        // Concatenates the id as it is, e.g. 12 gives /secure/RapidView.jspa?rapidView=12.
        return "/secure/RapidView.jspa?rapidView=" + rapidViewId;
    }

    @WaitUntil
    public void waitForConfiguration()
    {
        // Binding and the isAt check share one condition, the visible configuration container.
        Poller.waitUntilTrue(isAt());
    }

    public TimedCondition isAt()
    {
        return elementFinder.find(By.id(CONFIG_ID)).timed().isVisible();
    }

    public ConfigurationTabs getTabs()
    {
        return pageBinder.bind(ConfigurationTabs.class);
    }

    /** The board's name, as the general tab shows it. */
    public String getCurrentViewName()
    {
        // Reads the text once, without waiting, so it relies on binding having already waited for
        // the page.
        return elementFinder.find(By.id("ghx-config-name")).getText().trim();
    }

    /** The board's administrators, as the general tab lists them. */
    public String getCurrentViewAdmins()
    {
        return elementFinder.find(By.id("ghx-config-admins")).getText().trim();
    }

    /** The kanban board's sub-filter, edited in place. */
    public JqlEditField getKanbanSubQuery()
    {
        // Passes ghx-config-subquery to JqlEditField to identify the sub-filter's editing element.
        return pageBinder.bind(JqlEditField.class, "ghx-config-subquery");
    }
}
