package com.belbeno.integration.type;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.ObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The metadata pertaining to the overall integration type.
 */
public class IntegrationTypeMetadata {

    /**
     * The type definition of the Integration.
     */
    private final ObjectTypeWithHiddenFields m_integrationTypeMetadata;

    /**
     * The details for this entry.
     */
    private final Set<ObjectData> m_details;

    /**
     * The filters that can be applied during queries.
     */
    private final Set<String> m_filters;

    /**
     * The labels for properties of the Integration
     */
    private final Map<String, Map<String, String>> m_labels;

    /**
     * The name of the service associated with the {@link IntegrationTypeMetadata}
     */
    private final String m_serviceName;

    /**
     * Constructs an IntegrationTypeMetadata
     * @param typeName the name of the integration type
     * @param serviceName the non-null name of the service
     * @param properties the properties of the integration type
     * @param required required properties
     * @param dependencies the dependencies between properties
     * @param details the details for this entry
     * @param filters the filterable properties
     * @param labels for metadata fields
     * @param hiddenFields the hidden properties
     */
    public IntegrationTypeMetadata(@JsonProperty("typeName") String typeName, @JsonProperty("serviceName") String serviceName,
            @JsonProperty("properties") Map<String, IDataType> properties,
            @JsonProperty("required") Set<String> required,
            @JsonProperty("dependencies") Map<String, List<ObjectType.Dependency>> dependencies,
            @JsonProperty("details") Set<ObjectData> details,
            @JsonProperty("filters") Set<String> filters,
            @JsonProperty("labels") Map<String, Map<String, String>> labels,
            @JsonProperty("hidden") Set<String> hiddenFields) {
        // Only the service name is null-checked here. Details, filters, labels and hidden stay
        // null when the builder never added any. All of them are stored as given, not copied.
        m_integrationTypeMetadata = new ObjectTypeWithHiddenFields(typeName, properties, required, dependencies, hiddenFields);
        m_details = details;
        m_filters = filters;
        m_labels = labels;
        m_serviceName = Objects.requireNonNull(serviceName, "The service name must not be null");
    }

    /**
     * Kept out of JSON. The flattened getters below write "typeName", "properties", "required",
     * "dependencies" and "hidden", the same keys the constructor reads back.
     */
    @JsonIgnore
    public ObjectTypeWithHiddenFields getIntegrationTypeMetadata() {
        return m_integrationTypeMetadata;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public Map<String, IDataType> getProperties() {
        return m_integrationTypeMetadata.getProperties();
    }

    public Set<String> getRequired() {
        return m_integrationTypeMetadata.getRequired();
    }

    public String getTypeName() {
        return m_integrationTypeMetadata.getTypeName();
    }

    public Map<String, List<ObjectType.Dependency>> getDependencies() {
        return m_integrationTypeMetadata.getDependencies();
    }

    public Set<ObjectData> getDetails() {
        return m_details;
    }

    public Set<String> getFilters() {
        return m_filters;
    }

    /**
     * Named getHidden so the serialized key is "hidden", matching the constructor parameter.
     */
    public Set<String> getHidden() {
        return m_integrationTypeMetadata.getHiddenFields();
    }

    public Map<String, Map<String, String>> getLabels() {
        return m_labels;
    }

    /**
     * Labels and service name are ignored, so metadata differing only in those compare equal.
     * getClass means a subclass instance is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        IntegrationTypeMetadata that = (IntegrationTypeMetadata) obj;

        return Objects.equals(m_integrationTypeMetadata, that.m_integrationTypeMetadata)
                && Objects.equals(m_details, that.m_details)
                && Objects.equals(m_filters, that.m_filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_integrationTypeMetadata, m_details, m_filters);
    }

    /**
     * The builder to assist in generating an IntegrationTypeMetadata.
     */
    public static class Builder {
        /**
         * Collection fields stay null until the first matching add, so build passes null for any
         * kind never used.
         */
        private ObjectType.Builder m_objectTypeBuilder;
        private ObjectType m_integrationTypeMetadata;
        private Set<ObjectData> m_details;
        private Set<String> m_filters;
        private Set<String> m_hiddenFields;
        private Map<String, Map<String, String>> m_labels;
        private String m_serviceName;

        /**
         * Constructs the builder.
         *
         * @param typeName the name of the integration-type
         */
        public Builder(String typeName) {
            m_objectTypeBuilder = new ObjectType.Builder(typeName);
        }

        /**
         * Adds a property to the underlying ObjectType.
         *
         * @param name name of the property
         * @param type the IDataType of the property
         * @return this Builder
         */
        public Builder withProperty(String name, IDataType type) {
            // Keeps whatever builder the call returns, whether ObjectType.Builder changes itself
            // or hands back a new instance.
            m_objectTypeBuilder = m_objectTypeBuilder.withProperty(name, type);
            return this;
        }

        /**
         * Marks a property of the underlying ObjectType as required.
         *
         * @param name name of the property type
         * @return this Builder
         */
        public Builder withRequiredProperty(String name) {
            m_objectTypeBuilder = m_objectTypeBuilder.withRequiredProperty(name);
            return this;
        }

        /**
         * Adds a dependency to the underlying ObjectType.
         * @param name the name of the dependency-field
         * @param dependency the dependency
         *
         * @return this builder
         *
         * @see ObjectType.Builder#withDependency(String, String)
         */
        public Builder withDependency(String name, String dependency) {
            m_objectTypeBuilder = m_objectTypeBuilder.withDependency(name, dependency);
            return this;
        }

        /**
         * Adds a dependency to the underlying ObjectType.
         * @param name the name of the dependency-field
         * @param dependency the dependency
         * @param value the value of the dependency
         * @return this builder
         *
         * @see ObjectType.Builder#withDependency(String, String, IDataValue)
         */
        public Builder withDependency(String name, String dependency, IDataValue value) {
            m_objectTypeBuilder = m_objectTypeBuilder.withDependency(name, dependency, value);
            return this;
        }

        /**
         * Adds a detail to the details field, which will be added to the built IntegrationTypeMetadata.
         *
         * @param detail the detail to add
         * @return this builder
         */
        public Builder withDetail(ObjectData detail) {
            // Created on first use. If no detail is ever added, the built metadata gets null
            // rather than an empty set.
            if (m_details == null) {
                m_details = new HashSet<>();
            }
            m_details.add(detail);
            return this;
        }

        /**
         * Adds a collection of details to the details field, which will be added to the built
         * IntegrationTypeMetadata.
         *
         * @param details the details to add to the collection
         * @return this builder
         */
        public Builder withDetails(Collection<ObjectData> details) {
            if (m_details == null) {
                m_details = new HashSet<>();
            }
            // A null collection throws NullPointerException after the empty set exists, so build
            // then passes an empty set instead of null.
            m_details.addAll(details);
            return this;
        }

        /**
         * Adds a filter property to the filters field, which will be added to the built IntegrationTypeMetadata.
         *
         * @param name name of the property filter
         * @return this Builder
         */
        public Builder withFilterProperty(String name) {
            if (m_filters == null) {
                m_filters = new HashSet<>();
            }
            m_filters.add(name);
            return this;
        }

        /**
         * Adds a hidden field.
         *
         * @param hiddenProperty property that will be hidden
         * @return this Builder
         */
        public Builder withHiddenProperty(String hiddenProperty) {
            if (m_hiddenFields == null) {
                m_hiddenFields = new HashSet<>();
            }
            m_hiddenFields.add(hiddenProperty);
            return this;
        }

        /**
         * Adds a label for a filter, operator or property. Labels contain the raw names of filters, operators, or
         * properties and their respective display names for use client-side.
         *
         * <p>Labels previously added for other fields are kept.</p>
         *
         * @param label LabelType that specifies where the data type will be stored in the
         *              IntegrationTypeMetadata
         * @param fieldName raw name of the filter, operator, or property
         * @param displayName label-name for the particular field that will be displayed client-side
         * @return this Builder
         */
        public Builder withLabel(LabelType label, String fieldName, String displayName) {
            // The first label seeds all three keys with null, so the built map always has every
            // LabelType key. Example: withLabel(FILTERS, "a", "A") gives {"filter": {"a": "A"},
            // "operator": null, "properties": null}.
            if (m_labels == null) {
                m_labels = new HashMap<>();
                m_labels.put(LabelType.FILTERS.toString(), null);
                m_labels.put(LabelType.OPERATORS.toString(), null);
                m_labels.put(LabelType.PROPERTIES.toString(), null);
            }
            // Replaces the null placeholder with a real map the first time this label type is
            // used.
            if (m_labels.get(label.toString()) == null) {
                m_labels.put(label.toString(), new HashMap<>());
            }
            // Reusing a field name overwrites its earlier display name.
            m_labels.get(label.toString()).put(fieldName, displayName);
            return this;
        }

        /**
         * Sets the service name for the metadata.
         *
         * @param serviceName a non-null service name
         * @return the builder
         */
        public Builder withServiceName(String serviceName) {
            // No null check here; a missing service name only fails in build(), through the
            // constructor.
            this.m_serviceName = serviceName;
            return this;
        }

        /**
         * Each call builds a fresh ObjectType but hands over the builder's own details, filters,
         * labels and hidden sets. Later additions to the builder therefore show up in metadata
         * already built.
         */
        public IntegrationTypeMetadata build() {
            // Type name, properties, required and dependencies are read back out and passed on so
            // the constructor can rebuild them as ObjectTypeWithHiddenFields.
            m_integrationTypeMetadata = m_objectTypeBuilder.build();

            return new IntegrationTypeMetadata(m_integrationTypeMetadata.getTypeName(), m_serviceName,
                    m_integrationTypeMetadata.getProperties(),
                    m_integrationTypeMetadata.getRequired(),
                    m_integrationTypeMetadata.getDependencies(),
                    m_details,
                    m_filters,
                    m_labels,
                    m_hiddenFields);
        }
    }

    /**
     * An ObjectType that also holds the set of hidden property names.
     */
    private static class ObjectTypeWithHiddenFields extends ObjectType {

        private final Set<String> m_hiddenFields;

        /**
         * Constructs an object type.
         *
         * @param typeName name of the object type
         * @param properties the map of properties for the object
         * @param required optional set of fields that are required/mandatory
         * @param dependencies optional map of dependencies between properties
         * @param hidden an optional set of property names that are hidden
         */
        public ObjectTypeWithHiddenFields(String typeName, Map<String, IDataType> properties, Set<String> required,
                Map<String, List<Dependency>> dependencies, Set<String> hidden) {
            super(typeName, properties, required, dependencies);
            // Stored as given; null when no hidden property was added.
            m_hiddenFields = hidden;
        }

        public Set<String> getHiddenFields() {
            return m_hiddenFields;
        }

        @Override
        public boolean equals(final Object other) {
            if (other == this) {
                return true;
            }

            if (!(other instanceof ObjectTypeWithHiddenFields)) {
                return false;
            }

            final ObjectTypeWithHiddenFields that = (ObjectTypeWithHiddenFields) other;

            // EqualsBuilder counts two null hidden sets as equal.
            return super.equals(that)
                    && new EqualsBuilder()
                        .append(m_hiddenFields, that.m_hiddenFields)
                        .build();
        }

        @Override
        public int hashCode() {
            // Combines the parent hash with the hidden fields, matching equals.
            return new HashCodeBuilder()
                    .append(super.hashCode())
                    .append(m_hiddenFields)
                    .build();
        }
    }
}
