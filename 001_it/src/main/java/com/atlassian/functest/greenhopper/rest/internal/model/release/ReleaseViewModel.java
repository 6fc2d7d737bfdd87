package com.atlassian.functest.greenhopper.rest.internal.model.release;

import com.atlassian.functest.greenhopper.rest.internal.model.version.VersionModel;

import java.util.ArrayList;
import java.util.List;

/** The release dialog's model for the done column of a kanban board. */
public class ReleaseViewModel
{
    public Long rapidViewId;
    public Long columnId;
    public Long projectId;
    public int issueCount;
    public String defaultVersionName;
    public String defaultReleaseDate;
    /**
     * Existing versions. Starts empty rather than null.
     */
    public List<VersionModel> versions = new ArrayList<>();
}
