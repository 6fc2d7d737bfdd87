/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.entity.property;

/** A kind of entity that can hold properties, by the name its properties are stored under. */
public class EntityPropertyType
{
    private final String dbEntityName;

    public EntityPropertyType(String dbEntityName)
    {
        this.dbEntityName = dbEntityName;
    }

    public String getDbEntityName()
    {
        return dbEntityName;
    }
}
