package com.belbeno.eso.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains the configuration properties for an action.  Note: These are the configuration properties for the action
 * only.  They are not properties associated with the Workflow the action exists within.
 */
public class WorkflowActionProperties
{
    /**
     * A builder for the encapsulated properties.
     */
    public static class Builder
    {
        /**
         * Add a property.
         *
         * @param propName  The property name
         * @param propValue The property value.
         * @return This builder.
         */
        public Builder withProperty(String propName, String propValue)
        {
            // A second value for the same name replaces the first.
            m_properties.put(propName, propValue);
            return this;
        }

        public WorkflowActionProperties build()
        {
            // The builder's own map is handed over uncopied, so withProperty after build changes
            // properties already built.
            return new WorkflowActionProperties(m_properties);
        }

        /* Properties. */
        private final Map<String, String> m_properties = new HashMap<>();
    }

    /**
     * Construct the action properties from the given map.
     */
    protected WorkflowActionProperties(Map<String, String> properties)
    {
        // A null map is rejected here rather than on first lookup.
        m_properties = Objects.requireNonNull(properties);
    }

    /**
     * Get the property values.
     *
     * @param propName The property name.
     * @return The property value.
     */
    public String getProperty(String propName)
    {
        // Returns null both for an absent name and for a name stored with a null value.
        return m_properties.get(propName);
    }

    /**
     * Validate the presence of a configuration property.
     *
     * @param propName The name of the property to be validated.
     * @throws NullPointerException thrown if the property does not exist.
     */
    public void validateProperty(String propName)
    {
        // A name stored with a null value fails the same way as one that was never set.
        Objects.requireNonNull(m_properties.get(propName),
            "Properties must specify " + propName);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (object == null || getClass() != object.getClass())
        {
            return false;
        }
        WorkflowActionProperties that = (WorkflowActionProperties) object;
        return m_properties.equals(that.m_properties);
    }

    @Override
    public int hashCode()
    {
        return m_properties.hashCode();
    }

    /* Properties. */
    private final Map<String, String> m_properties;
}
