/*
 * Lists a board's administrators in two lists, one for users and one for groups, where each entry
 * has a key and a display name.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.configuration;

import java.util.ArrayList;
import java.util.List;

/** The users and groups that administer a board. */
public class BoardAdminsModel
{
    public List<BoardAdmin> userKeys = new ArrayList<>();
    public List<BoardAdmin> groupKeys = new ArrayList<>();

    public static class BoardAdmin
    {
        public String key;
        public String displayName;

        /**
         * Only key has a getter, so displayName is read as a field.
         */
        public String getKey()
        {
            return key;
        }
    }
}
