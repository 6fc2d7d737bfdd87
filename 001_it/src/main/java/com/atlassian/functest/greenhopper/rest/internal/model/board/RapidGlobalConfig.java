package com.atlassian.functest.greenhopper.rest.internal.model.board;

/** Settings shared by every board, such as the epic fields. */
public class RapidGlobalConfig
{
    public EpicConfig epicConfig;

    /** The numeric id in a field id such as "customfield_10420". */
    public static Long getLongFormFieldId(String fieldId)
    {
        // Takes the digits after the last underscore: "customfield_10420" gives 10420. Without an
        // underscore the whole id is parsed, and non-numeric text throws NumberFormatException.
        return fieldId == null ? null : Long.valueOf(fieldId.substring(fieldId.lastIndexOf('_') + 1));
    }

    public static class EpicConfig
    {
        public String epicLinkFieldId;
        public String epicLabelFieldId;
        public String epicStatusFieldId;
        public Long epicStatusDoneValueId;
        public String epicIssueTypeId;

        /**
         * Null when epicLabelFieldId is null.
         */
        public Long getEpicLabelFieldId()
        {
            return getLongFormFieldId(epicLabelFieldId);
        }
    }
}
