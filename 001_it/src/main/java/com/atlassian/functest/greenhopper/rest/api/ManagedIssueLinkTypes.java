package com.atlassian.functest.greenhopper.rest.api;

/** The issue link types the boards plug-in made or found at start-up. */
public class ManagedIssueLinkTypes
{
    public LinkType epicLinkType;

    public static class LinkType
    {
        /**
         * Set only when read from JSON; no setter or constructor fills it.
         */
        private String name;

        public String name()
        {
            return name;
        }
    }
}
