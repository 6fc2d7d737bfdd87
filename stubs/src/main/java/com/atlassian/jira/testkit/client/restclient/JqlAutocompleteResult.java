/*
 * Replacement, written for this suite, of the test-kit client's JQL value suggestion (outside code that no
 * registry serves). Only the members the suite calls; Gson maps it from and to JSON.
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.Objects;

public class JqlAutocompleteResult
{
    public String value;
    public String displayName;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof JqlAutocompleteResult))
        {
            return false;
        }
        final JqlAutocompleteResult that = (JqlAutocompleteResult) o;
        return Objects.equals(value, that.value) && Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(value, displayName);
    }

    @Override
    public String toString()
    {
        return "JqlAutocompleteResult{value=" + value + ", displayName=" + displayName + "}";
    }
}
