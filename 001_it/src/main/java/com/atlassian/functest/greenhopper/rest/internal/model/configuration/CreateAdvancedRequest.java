/*
 * Builds the request body with chained setters. Each setter assigns one field and returns this, so
 * new CreateAdvancedRequest().name(n).filterId(f).methodology(m) fills all three fields.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

/** Body of a board creation from a saved filter. */
public class CreateAdvancedRequest
{
    public String name;
    public Long filterId;
    public String methodology;

    public CreateAdvancedRequest name(String name)
    {
        this.name = name;
        return this;
    }

    public CreateAdvancedRequest filterId(Long filterId)
    {
        this.filterId = filterId;
        return this;
    }

    public CreateAdvancedRequest methodology(String methodology)
    {
        this.methodology = methodology;
        return this;
    }
}
