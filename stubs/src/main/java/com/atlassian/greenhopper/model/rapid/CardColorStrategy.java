/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

/** What decides a card's colour on a board. */
public enum CardColorStrategy
{
    ASSIGNEE
}
