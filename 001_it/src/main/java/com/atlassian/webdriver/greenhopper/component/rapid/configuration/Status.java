/*
 * Wraps a status element of the columns configuration, identified by its data-status-id attribute.
 */
package com.atlassian.webdriver.greenhopper.component.rapid.configuration;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.Objects;

/**
 * A status lozenge in a column of the columns configuration, known by its status id.
 */
public class Status
{
    private final PageElement element;

    public Status(PageElement element)
    {
        this.element = element;
    }

    public PageElement getElement()
    {
        return element;
    }

    public String getId()
    {
        return element.getAttribute("data-status-id");
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash use only that id, read from the element on each call: wrappers of
        // different elements with the same id are equal, and two without an id are equal too.
        return o instanceof Status && Objects.equals(getId(), ((Status) o).getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString()
    {
        return "Status " + getId();
    }
}
