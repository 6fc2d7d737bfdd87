/*
 * Replacement, written for this suite, of the host REST API's reference to another entity by id, key or name (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.issue;

public class ResourceRef
{
    public String id;
    public String key;
    public String name;
    public String self;

    public ResourceRef()
    {
    }

    public ResourceRef(String id, String key, String name, String self)
    {
        this.id = id;
        this.key = key;
        this.name = name;
        this.self = self;
    }

    public static ResourceRef withId(String id)
    {
        final ResourceRef ref = new ResourceRef();
        ref.id = id;
        return ref;
    }

    public static ResourceRef withKey(String key)
    {
        final ResourceRef ref = new ResourceRef();
        ref.key = key;
        return ref;
    }

    public static ResourceRef withName(String name)
    {
        final ResourceRef ref = new ResourceRef();
        ref.name = name;
        return ref;
    }

    @Override
    public String toString()
    {
        return "ResourceRef{id=" + id + ", key=" + key + ", name=" + name + "}";
    }
}
