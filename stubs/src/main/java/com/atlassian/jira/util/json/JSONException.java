/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util.json;

/**
 * Unchecked in this stub, unlike Jira's JSONException, which extends Exception and so must be
 * declared or caught.
 */
public class JSONException extends RuntimeException
{
    public JSONException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
