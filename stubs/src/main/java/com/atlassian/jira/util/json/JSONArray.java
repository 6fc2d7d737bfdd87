/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util.json;

public class JSONArray
{
    private final org.json.JSONArray json = new org.json.JSONArray();

    public JSONArray put(JSONObject value)
    {
        json.put(value.json);
        return this;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
