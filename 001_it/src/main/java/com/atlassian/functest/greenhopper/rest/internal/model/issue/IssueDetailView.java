package com.atlassian.functest.greenhopper.rest.internal.model.issue;

import java.util.ArrayList;
import java.util.List;

/** An issue as the board's detail view shows it. */
public class IssueDetailView
{
    public Long id;
    public String key;
    public String summary;
    public boolean editable;
    public boolean canCreateComment;
    public List<FieldEntry> fields = new ArrayList<>();

    /** One field of the view, rendered by the host. */
    public static class FieldEntry
    {
        public String id;
        public String label;
        public String category;
        public String html;
        public String text;
        public String renderer;
        /**
         * A per-field flag, separate from the issue-wide editable above.
         */
        public boolean editable;
        public boolean required;

        public String getId()
        {
            return id;
        }

        @Override
        public String toString()
        {
            // Prints id, label and text only. html, category and the flags are left out.
            return "FieldEntry{id=" + id + ", label=" + label + ", text=" + text + "}";
        }
    }
}
