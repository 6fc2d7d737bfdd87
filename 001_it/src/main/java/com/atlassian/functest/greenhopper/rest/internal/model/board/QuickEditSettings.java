package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;

/** The user's quick create form settings. */
public class QuickEditSettings
{
    public String issueTypeId;
    /**
     * Field ids as strings; starts empty rather than null.
     */
    public List<String> fields = new ArrayList<>();
    public boolean useQuickForm;
}
