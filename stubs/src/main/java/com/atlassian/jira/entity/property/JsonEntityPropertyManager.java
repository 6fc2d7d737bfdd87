/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.function.BiFunction;

public interface JsonEntityPropertyManager
{
    /** Stores the JSON under the key; eventFunction makes the event the host publishes for it. */
    void put(ApplicationUser user, String entityName, Long entityId, String key, String json,
            BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent);

    /** The entity's properties by key. */
    Map<String, EntityProperty> get(String entityName, Long entityId);
}
