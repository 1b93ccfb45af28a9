package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.Set;

/**
 * Convenience class providing the ability to constrain a data type to a set of
 * valid values.  A null in place of the set represents the case where no such
 * limitation is needed. Once you set an enumertion, it should not be modified.
 */
public abstract class EnumeratedType<T> implements IDataType {

    /**
     * The set is stored without copying, so it must not be changed after construction. Subclass
     * equals and hashCode read it.
     */
    private Set<T> m_enumeration;

    // A size estimate of one value expressed as a string
    private static final int SIZE_OF_ONE_ENUM = 32;

    // Methods ---------------------------------------------------------------------

    /**
     * Construct a type, possibly with an enumeration.
     * 
     * @param enumeration the limiting set of values
     */
    public EnumeratedType(Set<T> enumeration) {
        // An empty set would reject every value. Null is the form that means unrestricted.
        if((enumeration != null) && enumeration.isEmpty()) {
            throw new IllegalArgumentException("Enum must be null or contain at least one value.");
        }
        m_enumeration = enumeration;
    }

    /**
     * Provide access to the enumeration. Note that since we do not allow
     * setting of the enumeration values, the set returned is unmodifiable.
     * 
     * @return the set of all legal values.
     */
    public Set<T> getEnumeration() {
        // Read-only view over the same set, so it compares by contents in equals. Null passes
        // through unchanged.
        return m_enumeration != null ? Collections.unmodifiableSet(m_enumeration) : null;
    }

    /**
     * Returns a string representation of the enumeration which was
     * supplied to the constructor
     * 
     * @return a string consisting of the enumeration between brackets, or an
     *  empty string if the enumeration was null.
     */
    @JsonIgnore
    public String getEnumerationString() {
        if(m_enumeration == null) {
            return "";
        }
        // Initial capacity only, not a limit on the output length.
        StringBuilder buf = new StringBuilder(m_enumeration.size() * SIZE_OF_ONE_ENUM);
        buf.append('[');
        for(T value : m_enumeration) {
            // A length above 1 means an element already follows '['. The set {1, 2} gives "[1,
            // 2]", in the set's iteration order.
            if (buf.length() > 1) {
                buf.append(", ");
            }
            buf.append(value.toString());
        }
        buf.append(']');
        return buf.toString();
    }

    /**
     * Helper function for subclasses which need to check if a value of
     * their internal data type is in that data type's enumeration.
     * 
     * @param value the value to search for
     * @throws DataValidationException if the value is not found in the enumeration.
     */
    protected void checkForEnumeratedValue(T value) throws DataValidationException {
        // A null enumeration accepts every value.
        if(m_enumeration != null && ! m_enumeration.contains(value) ) {
            throw new DataValidationException("Value " + value + " is not in " + getEnumerationString());
        }
    }

}
