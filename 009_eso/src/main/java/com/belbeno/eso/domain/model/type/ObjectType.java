/*
 * Describes a JSON object type: a type name, a map from property names to their types, and
 * optional sets of required and sensitive names plus per-property dependencies on other fields.
 * validate walks the declared properties of an ObjectData value and rejects missing required ones.
 * For each present property it checks the dependencies through validateDependencies, then hands
 * the value to that property's own type, which recurses for nested objects. listVisibleProperties
 * uses the same dependency check but, instead of failing, collects the dotted paths of properties
 * whose dependencies hold. Instances come from the constructors, from Builder, or from Jackson
 * through the annotated constructor.
 */
package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * An ObjectType represents an object in JSON, like one would find in a map.
 * 
 */
public class ObjectType implements IDataType {

    private final String m_typeName;
    private final Map<String, IDataType> m_properties;
    /**
     * Null when no property is required; validate checks for null before using it.
     */
    private final Set<String> m_required;
    /**
     * May be null; here it is read only by getSensitive, equals and hashCode, never by validation.
     */
    private final Set<String> m_sensitive;
    /**
     * Keyed by the dependent property's name; each list entry names a field that must be non-null
     * and, optionally, a value it must equal. Null means no property has dependencies.
     */
    private final Map<String, List<Dependency>> m_dependencies;

    public ObjectType(String typeName) {
        this(typeName, new HashMap<String, IDataType>(), null, null, null);
    }

    public ObjectType(String typeName, Map<String, IDataType> properties) {
        this(typeName, properties, null, null, null);
    }

    public ObjectType(String typeName, Map<String, IDataType> properties, Set<String> required) {
        this(typeName, properties, required, null, null);
    }

    public ObjectType(String typeName, Map<String, IDataType> properties, Set<String> required,
            Map<String, List<Dependency>> dependencies) {
        this(typeName, properties, required, dependencies, null);
    }

    /**
     * Only typeName and properties are mandatory; the other three stay null when absent, and the
     * readers in this class treat that as empty. The collections are kept by reference, not
     * copied.
     */
    @JsonCreator
    public ObjectType(@JsonProperty("typeName") String typeName,
            @JsonProperty("properties") Map<String, IDataType> properties,
            @JsonProperty("required") Set<String> required,
            @JsonProperty("dependencies") Map<String, List<Dependency>> dependencies,
            @JsonProperty("sensitive") Set<String> sensitive) {
        m_typeName = Objects.requireNonNull(typeName, "Type name must be specified");
        m_properties = Objects.requireNonNull(properties, "Properties must be specified");
        m_required = required;
        m_dependencies = dependencies;
        m_sensitive = sensitive;
    }

    /**
     * Properties keep insertion order through a LinkedHashMap. Without any withProperty call,
     * build() gives an object type without properties.
     */
    public static class Builder {
        private final String m_typeName;
        private Map<String, IDataType> m_properties;
        private Set<String> m_required;
        private Map<String, List<Dependency>> m_dependencies;
        private Set<String> m_sensitive;

        public Builder(String typeName) {
            m_typeName = Objects.requireNonNull(typeName, "Type name must be specified");
        }

        /**
         * Putting the same name again replaces its type but keeps its original position in the
         * LinkedHashMap.
         */
        public Builder withProperty(String name, IDataType type) {
            if (m_properties == null) {
                m_properties = new LinkedHashMap<>();
            }
            m_properties.put(name, type);
            return this;
        }

        /**
         * Names are not checked against the declared properties, and validate only iterates
         * declared properties, so a required name with no matching property is never looked at.
         */
        public Builder withRequiredProperty(String name) {
            if (m_required == null) {
                m_required = new HashSet<>();
            }
            m_required.add(name);
            return this;
        }

        public Builder withSensitiveProperty(String name) {
            if (m_sensitive == null) {
                m_sensitive = new HashSet<>();
            }
            m_sensitive.add(name);
            return this;
        }

        /**
         * Adds a dependency with a null value, which validateDependencies treats as satisfied by
         * any non-null value of that field.
         */
        public Builder withDependency(String name, String dependency) {
            withDependency(name, dependency, null);
            return this;
        }

        /**
         * Repeated calls for the same name and field accumulate, and the values for one field are
         * alternatives: field mode with values A and B is satisfied by either one.
         */
        public Builder withDependency(String name, String dependency, IDataValue value) {
            if (m_dependencies == null) {
                m_dependencies = new HashMap<>();
            }
            List<Dependency> dependencies = m_dependencies.get(name);
            if (dependencies == null) {
                dependencies = new ArrayList<>();
                m_dependencies.put(name, dependencies);
            }
            dependencies.add(new Dependency(dependency, value));
            return this;
        }

        /**
         * The required, dependency and sensitive collections stay null if their with methods were
         * never called.
         */
        public ObjectType build() {
            return new ObjectType(m_typeName, m_properties != null ? m_properties : new LinkedHashMap<>(),
                    m_required, m_dependencies, m_sensitive);
        }
    }

    @Override
    public BasicDataType getDataType() {
        return BasicDataType.OBJECT;
    }

    @Override
    public void validate(String name, IDataValue object) throws DataValidationException {
        // Serves as the path prefix for nested validation and in error messages, so an unnamed
        // root reads as ? and its child id as ?.id.
        String vName = name == null ? "?" : name;
        Objects.requireNonNull(object, "Value must not be null: " + vName);
        if (!(object instanceof ObjectData)) {
            throw new DataValidationException("Value is not Object: " + vName);
        }
        ObjectData data = (ObjectData) object;
        // Only declared properties are checked; extra properties present in the data are neither
        // rejected nor validated.
        for (Entry<String, IDataType> entry : m_properties.entrySet()) {
            String key = entry.getKey();
            IDataValue value = data.getPropertyValue(key);
            // A required property with a null value fails at once; a non-required null one is
            // skipped, so neither its dependencies nor its type are checked.
            if (m_required != null && m_required.contains(key) && value.isNull()) {
                throw new DataValidationException("Required property " + key + " not specified for "
                        + object.getStringValue());
            } else if (!value.isNull()) {
                // Dependencies are checked before the property's own type, so an unmet dependency
                // is reported even when the value would also fail its type.
                validateDependencies(data, key, new DependencyValidationHandler() {
                    @Override
                    public void validationResult(String property, String dependency, boolean valid)
                            throws DataValidationException {
                        if (!valid) {
                            throw new DataValidationException("Dependency of " + property + " on property "
                                    + dependency + " not satisfied");
                        }
                    }
                });
                // Recurses with a dotted path: name order and key id give order.id.
                entry.getValue().validate(vName + '.' + key, value);
            }
        }
    }

    /**
     * Returns null for an undeclared name; JsonIgnore keeps Jackson from treating this as a bean
     * property.
     */
    @JsonIgnore
    public IDataType getProperty(String name) {
        return m_properties.get(name);
    }

    public Map<String, IDataType> getProperties() {
        return m_properties;
    }

    public Set<String> getRequired() {
        return m_required;
    }

    public Set<String> getSensitive() {
        return m_sensitive;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public Map<String, List<Dependency>> getDependencies() {
        return m_dependencies;
    }

    @Override
    public int hashCode() {
        // All five fields take part, matching equals; maps with the same entries compare equal
        // regardless of insertion order.
        return new HashCodeBuilder().append(m_typeName).append(m_properties).append(m_required).append(m_dependencies)
                .append(m_sensitive).build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ObjectType)) {
            return false;
        }
        ObjectType other = (ObjectType) obj;
        return new EqualsBuilder().append(m_typeName, other.m_typeName).append(m_properties, other.m_properties)
                .append(m_required, other.m_required).append(m_dependencies, other.m_dependencies)
                .append(m_sensitive, other.m_sensitive).build();
    }

    /**
     * Starts the recursion with an empty prefix, so top-level names appear bare and nested ones as
     * parent.child.
     */
    public Set<String> listVisibleProperties(ObjectData object) {
        Set<String> propertyNames = new HashSet<>();
        listVisibleProperties(propertyNames, "", object);
        return propertyNames;
    }

    private void listVisibleProperties(Set<String> propertyNames, String prefix, ObjectData data) {
        Objects.requireNonNull(propertyNames, "Property names set must not be null: " + prefix);
        Objects.requireNonNull(data, "Object data must not be null: " + prefix);
        for (Entry<String, IDataType> entry : m_properties.entrySet()) {
            String key = entry.getKey();
            IDataType type = entry.getValue();
            try {
                // A property is added only when every one of its dependency fields is satisfied.
                // The handler throws at the first unsatisfied field, and the catch below skips it.
                validateDependencies(data, key, new DependencyValidationHandler() {
                    @Override
                    public void validationResult(String property, String dependency, boolean valid)
                            throws DataValidationException {
                        if (!valid) {
                            throw new DataValidationException("Dependency of " + property + " on property "
                                    + dependency + " not satisfied");
                        }
                    }
                });
                // Reached only when no handler call threw; a property without dependencies is
                // always added, even if its value is null.
                propertyNames.add(prefix + key);
            } catch (DataValidationException e) {
                /* Ignored in this context, but won't be when validating data values */
            }
            // Object-typed children are walked whenever their value is non-null, even when the
            // parent was left out for an unmet dependency, so a child path can appear without its
            // parent.
            if (type.getDataType() == BasicDataType.OBJECT) {
                IDataValue property = data.getPropertyValue(key);
                if (!property.isNull()) {
                    ((ObjectType) type).listVisibleProperties(propertyNames, prefix + key + '.', (ObjectData) property);
                }
            }
        }
    }

    /**
     * Receives one result per checked field. Both callers throw on the first false result, which
     * ends the loop in validateDependencies at that field.
     */
    private static interface DependencyValidationHandler {
        public void validationResult(String property, String dependency, boolean valid) throws DataValidationException;
    }

    private void validateDependencies(ObjectData data, String key, DependencyValidationHandler handler)
            throws DataValidationException {
        if (m_dependencies != null && m_dependencies.containsKey(key)) {
            List<Dependency> dependencies = m_dependencies.get(key);
            /* Correlate the dependencies by field name */
            Map<String, List<IDataValue>> correlatedDependencies = new HashMap<>();
            // Example: entries (mode, A), (mode, B) and (flag, null) group into mode with [A, B]
            // and flag with [null], so the property needs mode equal to A or B and any non-null
            // flag.
            for (Dependency dependency : dependencies) {
                List<IDataValue> values = correlatedDependencies.get(dependency.getName());
                if (values == null) {
                    values = new ArrayList<>();
                    correlatedDependencies.put(dependency.getName(), values);
                }
                values.add(dependency.getValue());
            }
            /* Validate the correlated dependencies */
            for (Entry<String, List<IDataValue>> depEntry : correlatedDependencies.entrySet()) {
                // Fields are visited in HashMap order, so when several fail, which one is named in
                // the exception is not fixed.
                IDataValue propertyValue = data.getPropertyValue(depEntry.getKey());
                /*
                 * The dependency is satisfied if the value exists and if there is no specific value specified for
                 * the dependency, or the value is equal to any of the specified values for this field.
                 */
                boolean dependencySatisfied = false;
                for (IDataValue depValue : depEntry.getValue()) {
                    // When the field's value is null, every entry fails, so the listed values do
                    // not matter in that case.
                    if (!propertyValue.isNull() && (depValue == null || depValue.equals(propertyValue))) {
                        dependencySatisfied = true;
                        break;
                    }
                }
                handler.validationResult(key, depEntry.getKey(), dependencySatisfied);
            }
        } else {
            // A property without dependencies still yields one true result with an empty field
            // name.
            handler.validationResult(key, "", true);
        }
    }

    /**
     * One condition on another field of the same object: the name is required, and a null value
     * means any non-null value of that field satisfies it.
     */
    public static class Dependency {
        private final String m_name;
        private final IDataValue m_value;

        public Dependency(String name) {
            this(name, null);
        }

        @JsonCreator
        public Dependency(@JsonProperty("name") String name, @JsonProperty("value") IDataValue value) {
            m_name = Objects.requireNonNull(name, "Property name must be specified for dependency");
            m_value = value;
        }

        public String getName() {
            return m_name;
        }

        public IDataValue getValue() {
            return m_value;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Dependency)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            Dependency other = (Dependency) obj;
            // Values are compared with their own equals, the same comparison validateDependencies
            // uses.
            return new EqualsBuilder().append(m_name, other.m_name).append(m_value, other.m_value).build();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(m_name).append(m_value).build();
        }
    }
}
