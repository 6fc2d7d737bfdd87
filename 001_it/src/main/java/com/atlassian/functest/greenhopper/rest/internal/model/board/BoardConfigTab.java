/*
 * Carries one configuration tab's id, label and HTML, with value equality over those three fields.
 * equals, hashCode and toString all use the same fields and tolerate nulls through Objects.
 */
package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.Objects;

/** A tab that a plug-in adds to the board configuration page. */
public class BoardConfigTab
{
    public String id;
    public String label;
    public String html;

    /**
     * Leaves every field null.
     */
    public BoardConfigTab()
    {
    }

    public BoardConfigTab(String id, String label, String html)
    {
        this.id = id;
        this.label = label;
        this.html = html;
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof also rejects null and accepts subclasses.
        if (!(o instanceof BoardConfigTab))
        {
            return false;
        }
        final BoardConfigTab other = (BoardConfigTab) o;
        return Objects.equals(id, other.id) && Objects.equals(label, other.label) && Objects.equals(html, other.html);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, label, html);
    }

    @Override
    public String toString()
    {
        return "BoardConfigTab{id=" + id + ", label=" + label + ", html=" + html + "}";
    }
}
