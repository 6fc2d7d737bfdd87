/*
 * Replacement, written for this suite, of the host REST API's error collection body (outside code
 * that no registry serves). Only the members the suite calls; Gson maps it from JSON.
 */
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollection
{
    public List<String> errorMessages = new ArrayList<>();
    public Map<String, String> errors = new HashMap<>();

    public boolean hasAnyErrors()
    {
        return (errorMessages != null && !errorMessages.isEmpty()) || (errors != null && !errors.isEmpty());
    }

    @Override
    public String toString()
    {
        return "ErrorCollection{errorMessages=" + errorMessages + ", errors=" + errors + "}";
    }
}
