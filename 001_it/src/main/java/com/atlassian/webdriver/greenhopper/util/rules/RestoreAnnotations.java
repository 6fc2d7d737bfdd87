package com.atlassian.webdriver.greenhopper.util.rules;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the data set names of a restore annotation, whose value is one name or a list of them.
 */
final class RestoreAnnotations
{
    private RestoreAnnotations()
    {
    }

    static List<String> dataSets(Annotation restore)
    {
        final Object value;
        try
        {
            value = restore.annotationType().getMethod("value").invoke(restore);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot read " + restore, e);
        }
        return value instanceof String[] ? Arrays.asList((String[]) value) : new ArrayList<>(List.of((String) value));
    }
}
