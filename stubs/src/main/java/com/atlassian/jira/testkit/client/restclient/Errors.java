/*
 * Replacement, written for this suite, of the test-kit client's error body of a REST answer
 * (outside code that no registry serves).
 */
package com.atlassian.jira.testkit.client.restclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Errors
{
    public List<String> errorMessages = new ArrayList<>();
    public Map<String, String> errors = new HashMap<>();

    public Errors addError(String message)
    {
        errorMessages.add(message);
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Errors))
        {
            return false;
        }
        final Errors that = (Errors) o;
        return Objects.equals(errorMessages, that.errorMessages) && Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(errorMessages, errors);
    }

    @Override
    public String toString()
    {
        return "Errors{errorMessages=" + errorMessages + ", errors=" + errors + "}";
    }
}
