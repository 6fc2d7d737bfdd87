package com.atlassian.functest.greenhopper.rest.internal.model;

/** A project as the boards plug-in lists it. */
public class Project
{
    /**
     * The id is boxed, so it stays null until it is set.
     */
    public Long id;
    public String key;
    public String name;
}
