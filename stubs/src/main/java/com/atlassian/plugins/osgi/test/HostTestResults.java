/*
 * Replacement, written for this suite, of the plug-in test runner's report (outside code that no
 * registry serves): the JSON the host answers to the runner's request, one entry per test method.
 */
package com.atlassian.plugins.osgi.test;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HostTestResults
{
    public static final String PASSED = "PASSED";
    public static final String FAILED = "FAILED";
    public static final String IGNORED = "IGNORED";

    private static final Gson GSON = new Gson();

    public String testClass;
    /** A failure of the class as a whole (construction, @BeforeClass ...), or null. */
    public MethodResult classFailure;
    public List<MethodResult> methods = new ArrayList<>();

    public static class MethodResult
    {
        public String name;
        public String status;
        public String message;
        public String trace;
    }

    public MethodResult get(String methodName)
    {
        return methods.stream().filter(m -> methodName.equals(m.name)).findFirst().orElse(null);
    }

    public String toJson()
    {
        return GSON.toJson(this);
    }

    public static HostTestResults fromJson(String json)
    {
        return GSON.fromJson(json, HostTestResults.class);
    }
}
