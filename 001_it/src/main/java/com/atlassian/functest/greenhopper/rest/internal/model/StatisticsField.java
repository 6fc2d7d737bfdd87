package com.atlassian.functest.greenhopper.rest.internal.model;

/** A statistic a board can count with, such as "issueCount_" or a number field. */
public class StatisticsField
{
    /**
     * Built from typeId and fieldId as "type_field". "issueCount_" has an empty field part.
     */
    public String id;
    public String name;
    public String typeId;
    public String fieldId;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    public Boolean isValid;

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        // Shows only id and name; typeId and fieldId are left out.
        return "StatisticsField{id=" + id + ", name=" + name + "}";
    }
}
