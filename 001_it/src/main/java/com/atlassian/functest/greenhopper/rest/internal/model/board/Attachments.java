package com.atlassian.functest.greenhopper.rest.internal.model.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The attachments of an issue, as the detail view lists them. */
public class Attachments
{
    public int totalCount;
    /**
     * Each attachment is an untyped map of its JSON fields.
     */
    public List<Map<String, Object>> attachments = new ArrayList<>();
}
