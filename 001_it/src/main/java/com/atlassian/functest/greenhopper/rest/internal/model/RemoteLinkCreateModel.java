package com.atlassian.functest.greenhopper.rest.internal.model;

/** Body of linking a remote page (such as a wiki page) to a sprint. */
public class RemoteLinkCreateModel
{
    public String globalId;
    public Application application;
    public String creationToken;

    /**
     * The application the remote page belongs to, by type and name.
     */
    public static class Application
    {
        public String type;
        public String name;
    }
}
