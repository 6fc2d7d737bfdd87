package com.atlassian.functest.greenhopper.rest.api.bean;

/** A field and its value as text: {"fieldId":"customfield_10002","value":"8.0"}. */
public class FieldValueJson extends Bean
{
    private String fieldId;
    private String value;

    public String getFieldId()
    {
        return fieldId;
    }

    /**
     * Numbers come back as text too, such as "8.0", so parse the value before comparing it.
     */
    public String getValue()
    {
        return value;
    }
}
