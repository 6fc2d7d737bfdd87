/* Plain stand-in of the host's API, written for this suite: only the members the suite calls; its implementation is the host's. */
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.jira.entity.property.EntityPropertyType;

public interface SprintPropertyService
{
    EntityPropertyType SPRINT_ENTITY_PROPERTY_TYPE = new EntityPropertyType("SprintProperty");
}
