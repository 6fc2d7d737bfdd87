/*
 * Replacement, written for this suite, of the page-object framework's timed condition (outside
 * code that no registry serves): a timed query whose expected value is true.
 */
package com.atlassian.pageobjects.elements.query;

public interface TimedCondition extends TimedQuery<Boolean>
{
}
