package com.atlassian.greenhopper.dataset;

/** A board, filter or project of a restore data set: its id and its name (or key). */
public class DataSetEntity
{
    /**
     * Both constructors box a primitive long into this field, so it is never null.
     */
    public final Long id;
    public final String name;
    /**
     * Null unless the three-argument constructor is used, as it is for projects.
     */
    public final String key;

    public DataSetEntity(long id, String name)
    {
        this(id, name, null);
    }

    public DataSetEntity(long id, String name, String key)
    {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    @Override
    public String toString()
    {
        // Example: the board ALL prints as "All (1)". The key is never shown.
        return name + " (" + id + ")";
    }
}
