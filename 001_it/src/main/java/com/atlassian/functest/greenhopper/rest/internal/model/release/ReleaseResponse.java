package com.atlassian.functest.greenhopper.rest.internal.model.release;

/** The version a release made. */
public class ReleaseResponse
{
    /**
     * Id and name of the version the release created.
     */
    public Long versionId;
    public String versionName;
}
