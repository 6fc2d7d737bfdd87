/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CollectionBuilder<T>
{
    private final List<T> elements;

    private CollectionBuilder(List<T> elements)
    {
        this.elements = elements;
    }

    @SafeVarargs
    public static <T> CollectionBuilder<T> newBuilder(T... elements)
    {
        return new CollectionBuilder<>(new ArrayList<>(Arrays.asList(elements)));
    }

    public List<T> asList()
    {
        return new ArrayList<>(elements);
    }
}
