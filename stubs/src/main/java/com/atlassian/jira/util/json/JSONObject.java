/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.util.json;

import java.util.Map;

/** A JSON object; two are equal when they hold the same names and values. */
public class JSONObject
{
    final org.json.JSONObject json;

    public JSONObject(Map<String, ?> map)
    {
        this.json = new org.json.JSONObject(map);
    }

    public JSONObject(String source)
    {
        try
        {
            this.json = new org.json.JSONObject(source);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException("Not a JSON object: " + source, e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof JSONObject && json.similar(((JSONObject) o).json);
    }

    @Override
    public int hashCode()
    {
        return json.toMap().hashCode();
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
