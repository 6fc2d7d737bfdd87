/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.web.rapid.view;

/** The kind of board a new board is set up as. */
public enum RapidViewPreset
{
    SCRUM
}
