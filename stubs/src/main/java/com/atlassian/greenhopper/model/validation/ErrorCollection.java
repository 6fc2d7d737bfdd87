/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.model.validation;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollection
{
    private final List<ErrorItem> errors = new ArrayList<>();

    public List<ErrorItem> getErrors()
    {
        return errors;
    }

    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }

    @Override
    public String toString()
    {
        return errors.toString();
    }

    public static class ErrorItem
    {
        private final String messageKey;

        public ErrorItem(String messageKey)
        {
            this.messageKey = messageKey;
        }

        public String getMessageKey()
        {
            return messageKey;
        }

        @Override
        public String toString()
        {
            return messageKey;
        }
    }
}
