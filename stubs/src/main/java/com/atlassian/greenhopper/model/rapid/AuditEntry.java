/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.rapid;

/** One entry of an audit log: the key of the user who made the change, and its data as JSON. */
public interface AuditEntry
{
    String getUser();

    String getData();
}
