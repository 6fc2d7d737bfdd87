/*
 * Replacement, written for this suite, of the host's sidebar matchers (outside code that no
 * registry serves). Only the members the suite calls.
 */
package com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public final class SidebarMatchers
{
    private SidebarMatchers()
    {
    }

    public static Matcher<Sidebar.SidebarLink> linkWithID(String id)
    {
        return new TypeSafeMatcher<Sidebar.SidebarLink>()
        {
            @Override
            protected boolean matchesSafely(Sidebar.SidebarLink link)
            {
                return id.equals(link.getId());
            }

            @Override
            public void describeTo(Description description)
            {
                description.appendText("a sidebar link with id ").appendValue(id);
            }
        };
    }
}
