package com.atlassian.functest.greenhopper.rest.api;

/** The epic set-up of the host: the epic issue type, the epic name and status fields and the done status. */
public class EpicPropertiesModel
{
    public Long epicTypeId;
    public IdAndName epicNameField;
    public IdAndName epicStatusField;
    public IdAndName epicDoneStatus;

    /**
     * Ids here are numbers; EpicClient builds field keys as "customfield_" plus the id.
     */
    public static class IdAndName
    {
        public Long id;
        public String name;
    }
}
