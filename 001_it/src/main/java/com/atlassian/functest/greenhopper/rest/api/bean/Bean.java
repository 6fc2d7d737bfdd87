package com.atlassian.functest.greenhopper.rest.api.bean;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** Value equality and a readable text for the JSON beans of the public API. */
abstract class Bean
{
    /**
     * Compares every non-transient field by reflection, so subclasses need no equals of their own
     * and new fields join without change.
     */
    @Override
    public boolean equals(Object other)
    {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode()
    {
        // Reflects over the same fields as equals, so equal beans hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
