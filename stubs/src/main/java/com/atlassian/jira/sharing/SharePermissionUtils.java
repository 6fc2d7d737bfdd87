/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.sharing;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Collection;
import java.util.Collections;

public final class SharePermissionUtils
{
    private SharePermissionUtils()
    {
    }

    /** The JSON form of share permissions: [{"type": "global"}, ...]. */
    public static JSONArray toJsonArray(Collection<SharePermission> permissions) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for (SharePermission permission : permissions)
        {
            array.put(new JSONObject(Collections.singletonMap("type", permission.getType())));
        }
        return array;
    }
}
