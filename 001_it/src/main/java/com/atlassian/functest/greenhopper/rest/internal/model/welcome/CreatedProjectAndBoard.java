/*
 * Maps what project creation returns: the new project's id, key and name, the board's id, name and
 * column names, and the preset used.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.welcome;

import java.util.ArrayList;
import java.util.List;

/** The project and board a project creation made. */
public class CreatedProjectAndBoard
{
    public ProjectTemplate project;
    public RapidViewTemplate rapidView;
    public String preset;

    public static class ProjectTemplate
    {
        public Long id;
        public String key;
        public String name;
    }

    public static class RapidViewTemplate
    {
        public Long id;
        public String name;
        public List<String> columnNames = new ArrayList<>();
    }
}
