/*
 * Replacement, written for this suite, of the host's dashboard page object (outside code that no
 * registry serves): {base}/secure/Dashboard.jspa, a given dashboard with ?selectPageId=; the
 * page's #dashboard holds the gadgets, each a .gadget with its title in .dashboard-item-title.
 */
package com.atlassian.jira.pageobjects.pages;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.NoSuchElementException;

import org.openqa.selenium.By;

public class DashboardPage extends AbstractJiraPage
{
    /** The suite's own page object of the add-gadget dialog (project code, bound by name). */
    static final String ADD_GADGET_DIALOG_CLASS = "it.com.tormevex.gadgets.pages.AddGadgetDialog";

    private final Long dashboardId;

    public DashboardPage()
    {
        this.dashboardId = null;
    }

    public DashboardPage(long dashboardId)
    {
        this.dashboardId = dashboardId;
    }

    @Override
    public String getUrl()
    {
        return "/secure/Dashboard.jspa" + (dashboardId != null ? "?selectPageId=" + dashboardId : "");
    }

    @Override
    public TimedCondition isAt()
    {
        return elementFinder.find(By.id("dashboard"), TimeoutType.PAGE_LOAD).timed().isPresent();
    }

    public Gadgets gadgets()
    {
        return new Gadgets();
    }

    public class Gadgets
    {
        /** Opens the add-gadget dialog and binds the suite's page object of it. */
        @SuppressWarnings("unchecked")
        public <D> D openAddGadgetDialog()
        {
            elementFinder.find(By.id("add-gadget")).click();
            try
            {
                final Class<?> dialogClass = Class.forName(ADD_GADGET_DIALOG_CLASS, true, Thread.currentThread().getContextClassLoader());
                return (D) pageBinder.bind(dialogClass, (Object[]) null);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("No add-gadget dialog page object " + ADD_GADGET_DIALOG_CLASS, e);
            }
        }

        /** Binds the gadget page object to the dashboard's gadget with this title (its .gadget element). */
        public <G> G getByTitle(Class<G> gadgetClass, String title)
        {
            for (PageElement gadget : elementFinder.find(By.id("dashboard")).findAll(By.className("gadget")))
            {
                if (title.equals(gadget.find(By.className("dashboard-item-title")).getText().trim()))
                {
                    return pageBinder.bind(gadgetClass, gadget);
                }
            }
            throw new NoSuchElementException("No gadget titled " + title);
        }
    }
}
