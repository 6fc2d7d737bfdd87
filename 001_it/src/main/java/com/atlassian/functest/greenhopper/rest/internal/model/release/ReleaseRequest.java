package com.atlassian.functest.greenhopper.rest.internal.model.release;

/** Body of releasing the issues of the done column as a new version. */
public class ReleaseRequest
{
    public Long rapidViewId;
    public Long columnId;
    public Long projectId;
    public String versionName;
    /**
     * Passed on as the dialog offered it and never parsed here.
     */
    public String releaseDate;

    /** A request with the values the release dialog offers. */
    public static ReleaseRequest from(ReleaseViewModel model)
    {
        // Copies the dialog's defaults unchanged. issueCount and the existing versions are not
        // sent.
        final ReleaseRequest request = new ReleaseRequest();
        request.rapidViewId = model.rapidViewId;
        request.columnId = model.columnId;
        request.projectId = model.projectId;
        request.versionName = model.defaultVersionName;
        request.releaseDate = model.defaultReleaseDate;
        return request;
    }
}
