package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** One entry of a board's tools menu: a section of items, or an item with its link. */
public class ToolSectionElement
{
    public String id;
    public String label;
    public String title;
    public String url;
    public String styleClass;
    /**
     * Sections nest through this list. It starts empty rather than null.
     */
    public List<ToolSectionElement> items = new ArrayList<>();

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }
}
