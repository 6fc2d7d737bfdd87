package com.atlassian.functest.greenhopper.rest.internal.model;

import java.util.ArrayList;
import java.util.List;

/** A JSON list wrapped in an object: {"values": [...]}. */
public class ArrayBean<T>
{
    /**
     * Starts as an empty list, so a new bean needs no null check before adding.
     */
    public List<T> values = new ArrayList<>();

    public List<T> getValues()
    {
        return values;
    }
}
