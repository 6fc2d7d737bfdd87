/*
 * Replacement, written for this suite, of the func-test framework's licence keys (outside code
 * that no registry serves). No key is written here: each comes from a system property that
 * whoever runs the suite sets to a real key, and the host's licence check decides on it.
 */
package com.atlassian.jira.webtests;

public final class LicenseKeys
{
    /** From "host.license.commercial.for.archiving"; null when not set, and then setting it fails. */
    public static final String COMMERCIAL_FOR_ARCHIVING = System.getProperty("host.license.commercial.for.archiving");

    private LicenseKeys()
    {
    }
}
