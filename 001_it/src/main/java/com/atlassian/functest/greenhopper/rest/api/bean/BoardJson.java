/*
 * Decodes one board from the public API; Bean gives it field-by-field equality, so two boards
 * match only when id, self, name and type all do.
 */
package com.atlassian.functest.greenhopper.rest.api.bean;


/** A board as the public API gives it: {"id":1,"self":"...","name":"...","type":"scrum"}. */
public class BoardJson extends Bean
{
    private Long id;
    private String self;
    private String name;
    private String type;

    public Long getId()
    {
        return id;
    }

    public String getSelf()
    {
        return self;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }
}
