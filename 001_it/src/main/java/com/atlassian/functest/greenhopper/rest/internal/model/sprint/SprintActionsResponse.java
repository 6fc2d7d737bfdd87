/*
 * Models a sprint's action menu as a list of sections, each holding a list of actions with id,
 * label, url and style class; the id getters let callers find a section or an action by its id.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.sprint;

import java.util.ArrayList;
import java.util.List;

/** The actions menu of a sprint: web sections, each holding its web items. */
public class SprintActionsResponse
{
    public List<WebSection> sections = new ArrayList<>();

    public static class WebSection
    {
        public String id;
        public String label;
        public List<WebItem> actions = new ArrayList<>();

        public String getId()
        {
            return id;
        }
    }

    public static class WebItem
    {
        public String id;
        public String label;
        public String url;
        public String styleClass;

        public String getId()
        {
            return id;
        }
    }
}
