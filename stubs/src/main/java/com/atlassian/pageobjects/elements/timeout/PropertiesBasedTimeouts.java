/*
 * Replacement, written for this suite, of the page-object framework's timeouts read from a
 * properties file (outside code that no registry serves). Keys are the TimeoutType names, values
 * milliseconds; a kind the file leaves out takes the DEFAULT value.
 */
package com.atlassian.pageobjects.elements.timeout;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesBasedTimeouts implements Timeouts
{
    private final Map<TimeoutType, Long> timeouts = new EnumMap<>(TimeoutType.class);

    public PropertiesBasedTimeouts(Properties properties)
    {
        final String fallback = properties.getProperty(TimeoutType.DEFAULT.name());
        if (fallback == null)
        {
            throw new IllegalArgumentException("The timeouts need a " + TimeoutType.DEFAULT.name() + " value");
        }
        for (TimeoutType type : TimeoutType.values())
        {
            timeouts.put(type, Long.parseLong(properties.getProperty(type.name(), fallback).trim()));
        }
    }

    public static PropertiesBasedTimeouts fromClassPath(String resource)
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : PropertiesBasedTimeouts.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new IllegalArgumentException("No timeouts file on the class path: " + resource);
            }
            final Properties properties = new Properties();
            properties.load(in);
            return new PropertiesBasedTimeouts(properties);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    @Override
    public long timeoutFor(TimeoutType timeoutType)
    {
        return timeouts.get(timeoutType);
    }
}
