/*
 * Holds one board as public fields filled by name from the answer; the getters only return fields,
 * and toString builds a short text from the id and name.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

/** A board as the rapid view resource answers it. */
public class RapidView
{
    public Long id;
    public String name;
    public Long filterId;
    public boolean canEdit;
    public boolean sprintSupportEnabled;
    public boolean showDaysInColumn;
    public boolean showEpicAsPanel;
    public boolean isKanPlanEnabled;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isShowEpicAsPanel()
    {
        return showEpicAsPanel;
    }

    @Override
    public String toString()
    {
        // Only id and name are printed, so boards that differ only in their flags print the same
        // text apart from the id.
        return "RapidView{id=" + id + ", name=" + name + "}";
    }
}
