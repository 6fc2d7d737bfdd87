/*
 * Replacement, written for this suite, of the page-object framework's timeout kinds (outside code
 * that no registry serves). Only the members the suite calls.
 */
package com.atlassian.pageobjects.elements.timeout;

public enum TimeoutType
{
    DEFAULT,
    UI_ACTION,
    AJAX_ACTION,
    DIALOG_LOAD,
    COMPONENT_LOAD,
    PAGE_LOAD,
    /** The pause between two evaluations of a timed query. */
    EVALUATION_INTERVAL
}
