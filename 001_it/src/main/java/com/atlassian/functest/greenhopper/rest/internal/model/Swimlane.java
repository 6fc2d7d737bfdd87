/*
 * Holds a board swimlane's id, name, query, description and default flag. Fluent setters, for
 * every field but the default flag, each assign one field and return this, so a request can be
 * built in one expression.
 */
package com.atlassian.functest.greenhopper.rest.internal.model;

/** A query swimlane of a board; setters chain for building a request. */
public class Swimlane
{
    public Long id;
    public String name;
    public String query;
    public String description;
    /**
     * There is no chained setter for this flag, so set the field directly.
     */
    public boolean isDefault;

    public Swimlane id(Long id)
    {
        this.id = id;
        return this;
    }

    public Swimlane name(String name)
    {
        this.name = name;
        return this;
    }

    public Swimlane query(String query)
    {
        this.query = query;
        return this;
    }

    public Swimlane description(String description)
    {
        this.description = description;
        return this;
    }
}
