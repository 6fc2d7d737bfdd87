package com.atlassian.functest.greenhopper.rest.internal.model.issue;

import java.util.ArrayList;
import java.util.List;

/** Answer of an inline edit: the edited field as the detail view now shows it. */
public class UpdateFieldResponse
{
    public String issueIdOrKey;
    public String fieldId;
    /**
     * Starts empty rather than null.
     */
    public List<IssueDetailView.FieldEntry> fields = new ArrayList<>();
}
