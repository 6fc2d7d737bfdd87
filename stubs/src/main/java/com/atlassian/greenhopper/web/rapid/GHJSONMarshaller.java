/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.web.rapid;

import com.google.gson.Gson;

/** Reads the boards plug-in's JSON into its beans. */
public class GHJSONMarshaller
{
    private final Gson gson = new Gson();

    public <T> T unmarshalJSON(String json, Class<T> type)
    {
        return gson.fromJson(json, type);
    }
}
