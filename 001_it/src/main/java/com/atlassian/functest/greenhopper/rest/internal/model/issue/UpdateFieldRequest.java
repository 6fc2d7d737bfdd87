package com.atlassian.functest.greenhopper.rest.internal.model.issue;

/** Body of an inline edit of one field of an issue; the new value is given as text. */
public class UpdateFieldRequest
{
    public String issueIdOrKey;
    public String fieldId;
    /**
     * Always text, so the caller turns numbers and other values into strings.
     */
    public String newValue;

    /**
     * Setters return this for chaining. A repeated call keeps the last value.
     */
    public UpdateFieldRequest issueIdOrKey(String issueIdOrKey)
    {
        this.issueIdOrKey = issueIdOrKey;
        return this;
    }

    public UpdateFieldRequest fieldId(String fieldId)
    {
        this.fieldId = fieldId;
        return this;
    }

    public UpdateFieldRequest newValue(String newValue)
    {
        this.newValue = newValue;
        return this;
    }
}
