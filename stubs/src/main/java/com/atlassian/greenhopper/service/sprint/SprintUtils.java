/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

import java.util.Comparator;

public final class SprintUtils
{
    /** Orders sprints by their sequence, lowest first. */
    public static final Comparator<Sprint> SPRINT_SEQUENCE_COMPARATOR = Comparator.comparing(Sprint::getSequence);

    private SprintUtils()
    {
    }
}
