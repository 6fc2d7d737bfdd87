/*
 * Replacement, written for this suite, of the host REST API's time-tracking field of an issue (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

public class TimeTracking
{
    public String originalEstimate;
    public String remainingEstimate;

    public TimeTracking()
    {
    }

    public TimeTracking(String originalEstimate, String remainingEstimate)
    {
        this.originalEstimate = originalEstimate;
        this.remainingEstimate = remainingEstimate;
    }
}
