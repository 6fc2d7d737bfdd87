package com.atlassian.webdriver.greenhopper.classic.component;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.webdriver.greenhopper.classic.component.menu.AgileMenu;

import javax.inject.Inject;

/**
 * The host's header bar on the current page.
 */
public class Header
{
    @Inject
    private PageBinder pageBinder;

    /**
     * Each call binds a new menu object to the page that is open at that moment.
     */
    public AgileMenu getBoardsMenu()
    {
        return pageBinder.bind(AgileMenu.class);
    }
}
