package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.integration.type.LabelType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A class for holding information about the metadata of a workflow type.
 */
public class WorkflowActionMetadata
{
    /**
     * The builder.
     */
    public static class Builder
    {
        /**
         * The type name goes straight into the ObjectType builder. Properties, required names and
         * dependencies all gather there until build.
         */
        public Builder(String typeName)
        {
            m_objectTypeBuilder = new ObjectType.Builder(typeName);
        }

        /**
         * Define a property with a type.
         *
         * @param name The property name.
         * @param type The type.
         * @return This builder.
         */
        public Builder withProperty(String name, IDataType type)
        {
            // The returned builder is stored rather than the old one kept, so this works whether
            // ObjectType.Builder changes itself or returns a new builder.
            m_objectTypeBuilder = m_objectTypeBuilder.withProperty(name, type);
            return this;
        }

        /**
         * Specify a property as required.
         *
         * @param name The property name.
         * @return This builder.
         */
        public Builder withRequiredProperty(String name)
        {
            m_objectTypeBuilder = m_objectTypeBuilder.withRequiredProperty(name);
            return this;
        }

        /**
         * Define a property as depending upon the existence or non-existence of another property.
         *
         * @param name       The property name.
         * @param dependency The name of the property it depends on.
         * @return This builder.
         */
        public Builder withDependency(String name, String dependency)
        {
            m_objectTypeBuilder = m_objectTypeBuilder.withDependency(name, dependency);
            return this;
        }

        /**
         * Define a property as depending upon the existence or non-existence of another property.
         *
         * @param name       The property name.
         * @param dependency The name of the property it depends on.
         * @param filter A value that the "dependency" field must be for the selector field to show.
         * @return This builder.
         */
        public Builder withDependency(String name, String dependency, IDataValue filter)
        {
            m_objectTypeBuilder = m_objectTypeBuilder.withDependency(name, dependency, filter);
            return this;
        }

        /**
         * Add a single detail for this action.  This should be any additional information that is needed to deploy
         * the action but does not fit neatly into any of the filter categories.
         *
         * @param detail The details
         * @return This builder.
         */
        public Builder withDetail(ObjectData detail)
        {
            // The set is created on first use. If no detail is ever added, build passes null and
            // getDetails returns null, not an empty set. Details that are equal collapse into one.
            if (m_details == null)
            {
                m_details = new HashSet<>();
            }
            m_details.add(detail);
            return this;
        }

        /**
         * Add details for this action.  This should be any additional information that is needed to deploy the action
         * but does not fit neatly into any of the filter categories.
         *
         * @param details The details
         * @return This builder.
         * @see WorkflowActionMetadata.Builder#withDetail(ObjectData)
         */
        public Builder withDetails(Collection<ObjectData> details)
        {
            // Shares the lazily created set with withDetail. A null collection makes addAll throw
            // NullPointerException.
            if (m_details == null)
            {
                m_details = new HashSet<>();
            }
            m_details.addAll(details);
            return this;
        }

        /**
         * Add the name of a filter field that will exist on this object type.
         *
         * @param name The filter field name.
         * @return This builder.
         */
        public Builder withFilterProperty(String name)
        {
            // Created on first use, so getFilters is null when no filter was added. Adding the
            // same name twice keeps one entry.
            if (m_filters == null)
            {
                m_filters = new HashSet<>();
            }
            m_filters.add(name);
            return this;
        }

        /**
         * Add a label for a particular field.
         *
         * @param label The label type.
         * @param fieldName The field.
         * @param labelName The label name.
         * @return This builder.
         */
        public Builder withLabel(LabelType label, String fieldName, String labelName)
        {
            // The first label seeds all three categories with null. The serialized map then always
            // has the FILTERS, OPERATORS and PROPERTIES keys, and an unused category maps to null
            // rather than to an empty map.
            if ( m_labels == null )
            {
                m_labels = new HashMap<>();
                m_labels.put( LabelType.FILTERS.toString(), null );
                m_labels.put( LabelType.OPERATORS.toString(), null );
                m_labels.put( LabelType.PROPERTIES.toString(), null );
            }

            // Replaces the null placeholder, or a missing key, with a real map the first time a
            // category gets a label.
            if ( m_labels.get(label.toString()) == null )
            {
                m_labels.put(label.toString(), new HashMap<>());
            }

            // A second label for the same field in the same category overwrites the first.
            m_labels.get(label.toString()).put( fieldName, labelName );
            return this;
        }

        /**
         * Build.
         * @return The workflow action metadata.
         */
        public WorkflowActionMetadata build()
        {
            // Each call builds again from everything gathered so far. The details, filters and
            // labels collections are handed over uncopied, so later builder calls also change
            // instances already built.
            m_workflowMetadata = m_objectTypeBuilder.build();
            return new WorkflowActionMetadata(
                m_workflowMetadata.getTypeName(),
                m_workflowMetadata.getProperties(),
                m_workflowMetadata.getRequired(),
                m_workflowMetadata.getDependencies(),
                m_details,
                m_filters,
                m_labels
            );
        }

        /* Builders. */
        private ObjectType.Builder m_objectTypeBuilder;

        /* State. */
        private ObjectType m_workflowMetadata;
        private Set<ObjectData> m_details;
        private Set<String> m_filters;
        private Map<String, Map<String, String>> m_labels;
    }

    /**
     * Construct the workflow metadata.
     * @param typeName The name of the type.
     * @param props The property names to their model types.
     * @param required The required properties.
     * @param dependencies The properties that depend on the existence of another type.
     * @param details Any details externally required to make this action execute.
     */
    public WorkflowActionMetadata(
        @JsonProperty("typeName") String typeName,
        @JsonProperty("properties") Map<String, IDataType> props,
        @JsonProperty("required") Set<String> required,
        @JsonProperty("dependencies") Map<String, List<ObjectType.Dependency>> dependencies,
        @JsonProperty("details") Set<ObjectData> details,
        @JsonProperty("filters") Set<String> filters,
        @JsonProperty("labels") Map<String, Map<String, String>> labels
    )
    {
        // The ObjectType is rebuilt from its parts, so the JSON path and the builder path give the
        // same shape. The other three values are stored as given and may be null.
        m_workflowMetadata = new ObjectType(typeName, props, required, dependencies);
        m_details = details;
        m_filters = filters;
        m_labels = labels;
    }

    /**
     * Get the workflow metadata.
     * @return The metadata that represents the workflow metadata.
     */
    @JsonIgnore
    public ObjectType getWorkflowMetadata()
    {
        // Ignored for JSON because its content is already written by the four delegating getters
        // below. Their names match the constructor's JSON properties, so the object reads back.
        return m_workflowMetadata;
    }

    public Map<String, IDataType> getProperties()
    {
        return m_workflowMetadata.getProperties();
    }

    public Set<String> getRequired()
    {
        return m_workflowMetadata.getRequired();
    }

    public String getTypeName()
    {
        return m_workflowMetadata.getTypeName();
    }

    public Map<String, List<ObjectType.Dependency>> getDependencies()
    {
        return m_workflowMetadata.getDependencies();
    }

    /**
     * Get any details that this action may need.
     * @return the details, or null if none were given.
     */
    public Set<ObjectData> getDetails()
    {
        return m_details;
    }

    /**
     * Get any filters.
     * @return the properties we can filter on.
     */
    public Set<String> getFilters()
    {
        return m_filters;
    }

    public Map<String, Map<String, String>> getLabels()
    {
        return m_labels;
    }

    /**
     * getClass is used, so a subclass instance never equals a base instance. A null collection and
     * an empty one are not equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        final WorkflowActionMetadata that = (WorkflowActionMetadata) obj;
        return Objects.equals(m_workflowMetadata, that.m_workflowMetadata) &&
            Objects.equals(m_details, that.m_details) &&
            Objects.equals(m_filters, that.m_filters) &&
            Objects.equals(m_labels, that.m_labels)
            ;
    }

    /**
     * Uses the same four fields as equals.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_workflowMetadata, m_details, m_filters, m_labels);
    }

    /* State. */
    private final ObjectType m_workflowMetadata;
    private final Set<ObjectData> m_details;
    private final Set<String> m_filters;
    private final Map<String, Map<String, String>> m_labels;
}
