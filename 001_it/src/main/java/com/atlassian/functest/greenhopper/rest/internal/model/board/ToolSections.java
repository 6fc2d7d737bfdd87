package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** The sections plug-ins add to a board's tools menu in one mode. */
public class ToolSections
{
    public List<ToolSectionElement> sections = new ArrayList<>();

    public List<ToolSectionElement> getSections()
    {
        // Returns the live list, not a copy, so changes to it change this object.
        return sections;
    }
}
