package com.atlassian.functest.greenhopper.rest.internal.model;

import java.util.ArrayList;
import java.util.List;

/** The projects the user can browse. */
public class ProjectList
{
    /**
     * Starts as an empty list rather than null.
     */
    public List<Project> projects = new ArrayList<>();
}
