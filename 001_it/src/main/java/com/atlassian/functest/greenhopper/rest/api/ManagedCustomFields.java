package com.atlassian.functest.greenhopper.rest.api;

/** The custom fields the boards plug-in made or found at start-up. */
public class ManagedCustomFields
{
    public Field storyPointsField;
    public Field epicNameField;
    public Field epicLinkField;
    public Field epicColorField;
    public Field epicStatusField;
    public Field sprintField;
    public Field rankField;

    /**
     * Ids here are strings, unlike the numeric ids of EpicPropertiesModel.
     */
    public static class Field
    {
        public String id;
        public String name;
    }
}
