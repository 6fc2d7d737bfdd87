package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** The board a creation made. */
public class CreateResponse
{
    /**
     * The new board's id. It stays null until an answer fills it.
     */
    public Long id;
    public String name;
}
