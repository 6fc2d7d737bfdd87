/*
 * Replacement, written for this suite, of the page-object framework's timed element (outside code
 * that no registry serves): the element's state as queries that poll with the element's timeout.
 */
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

public interface TimedElement
{
    TimedCondition isPresent();

    TimedCondition isVisible();

    TimedCondition isEnabled();

    TimedCondition isSelected();

    TimedCondition hasClass(String className);

    TimedCondition hasAttribute(String name, String value);

    /** The text; null while the element is missing. */
    TimedQuery<String> getText();

    TimedQuery<String> getValue();

    TimedQuery<String> getAttribute(String name);
}
