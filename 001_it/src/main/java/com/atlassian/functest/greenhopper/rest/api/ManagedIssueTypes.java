package com.atlassian.functest.greenhopper.rest.api;

/** The issue types the boards plug-in made or found at start-up. */
public class ManagedIssueTypes
{
    public IssueType storyIssueType;
    public IssueType epicIssueType;

    public static class IssueType
    {
        /**
         * Ids are strings here, while EpicPropertiesModel gives the epic type id as a number.
         */
        private String id;
        private String name;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }
}
