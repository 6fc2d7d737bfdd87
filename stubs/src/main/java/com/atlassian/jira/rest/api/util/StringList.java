/*
 * Replacement, written for this suite, of the host REST API's comma-separated list of names in a query parameter (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it to and from JSON.
 */
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringList
{
    private final List<String> values;

    private StringList(Collection<String> values)
    {
        this.values = new ArrayList<>(values);
    }

    public static StringList fromList(String... values)
    {
        return new StringList(Arrays.asList(values));
    }

    /** The query-parameter form, such as "summary,customfield_10000". */
    public String toQueryParam()
    {
        return String.join(",", values);
    }

    @Override
    public String toString()
    {
        return toQueryParam();
    }
}
