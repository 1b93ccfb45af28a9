package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Type describing an integer value, with optional minimum, maximum, and
 * enumerated values.  Like the {@link StringType}, this object is effectively
 * immutable since the enumeratd values must be set when constructed. Note that
 * because of the way Jackson interprets exclusiveMinimum and exclusiveMaximum,
 * they are instance booleans rather than...well, better described words.
 */
public class IntegerType extends EnumeratedType<Integer> {

    private final int m_minimum;
    private final int m_maximum;
    private final boolean m_exclusiveMinimum;
    private final boolean m_exclusiveMaximum;

    /**
     * The full int range with inclusive bounds, so the range checks accept every int.
     */
    public IntegerType() {
        this(Integer.MIN_VALUE, false, Integer.MAX_VALUE, false, null);
    }

    @JsonCreator
    public IntegerType(
            @JsonProperty(value="minimum") int minimum,
            @JsonProperty(value="exclusiveMinimum") boolean exclusiveMinimum,
            @JsonProperty(value="maximum") int maximum,
            @JsonProperty(value="exclusiveMaximum") boolean exclusiveMaximum,
            @JsonProperty(value="enumeration") Set<Integer> enumeration) {
        // An empty enumeration throws IllegalArgumentException here. Null means any value is
        // allowed.
        super(enumeration);
        m_minimum = minimum;
        m_exclusiveMinimum = exclusiveMinimum;
        m_maximum = maximum;
        m_exclusiveMaximum = exclusiveMaximum;
    }

    @Override
    public BasicDataType getDataType() {
        return BasicDataType.INTEGER;
    }

    @Override
    public void validate(String name, IDataValue value)
    throws DataValidationException {
        String vName = name == null ? "?" : name;
        Objects.requireNonNull(value, "Value must not be null: " + vName);
        if(! (value instanceof IntegerData)) {
            throw new DataValidationException("Value is not Integer: " + vName);
        }
        IntegerData data = (IntegerData)value;

        // The enumeration is checked before the range, so a value must be both listed and in
        // range. An unlisted value reports the enumeration error even when it is also out of
        // range.
        checkForEnumeratedValue(data.getIntegerValue());
        if(lessThanMinimum(data.getIntegerValue())) {
            final String inclusiveExclusive = m_exclusiveMinimum ? "exclusive" : "inclusive";
            throw new DataValidationException("Value " + value.getStringValue() + " is less than the " + inclusiveExclusive + " minimum " + m_minimum + ": " + vName);
        }
        if(moreThanMaximum(data.getIntegerValue())) {
            final String inclusiveExclusive = m_exclusiveMaximum ? "exclusive" : "inclusive";
            throw new DataValidationException("Value " + value.getStringValue() + " is greater than the " + inclusiveExclusive + " maximum " + m_maximum + ": " + vName);
        }

    }

    /**
     * Because of the way Jackson interprets exclusiveMinimum and exclusiveMaximum,
     * they are instance booleans rather than...well, better described words.
     */
    public boolean isExclusiveMinimum() {
        return m_exclusiveMinimum;
    }
    /**
     * @return the minimum acceptable value
     */
    public int getMinimum() {
        return m_minimum;
    }
    /**
     * @return the maximum acceptable value
     */
    public int getMaximum() {
        return m_maximum;
    }

    /**
     * Because of the way Jackson interprets exclusiveMinimum and exclusiveMaximum,
     * they are instance booleans rather than...well, better described words.
     */
    public boolean isExclusiveMaximum() {
        return m_exclusiveMaximum;
    }

    @Override
    public int hashCode() {
        // Includes the enumeration through its read-only view, which hashes and compares by set
        // contents.
        return new HashCodeBuilder()
            .append(m_minimum)
            .append(m_maximum)
            .append(m_exclusiveMinimum)
            .append(m_exclusiveMaximum)
            .append(getEnumeration())
            .build();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) { return true; }
        if(! (obj instanceof IntegerType)) { return false; }
        IntegerType other = (IntegerType)obj;
        return new EqualsBuilder()
            .append(m_minimum, other.m_minimum)
            .append(m_maximum, other.m_maximum)
            .append(m_exclusiveMinimum, other.m_exclusiveMinimum)
            .append(m_exclusiveMaximum, other.m_exclusiveMaximum)
            .append(getEnumeration(), other.getEnumeration())
            .build();
    }

    /**
     * With minimum 5, the inclusive form rejects 4 and accepts 5. The exclusive form rejects 5 and
     * accepts 6. An exclusive minimum of Integer.MIN_VALUE rejects Integer.MIN_VALUE itself.
     */
    private boolean lessThanMinimum(int number) {
        return (! m_exclusiveMinimum && (number < m_minimum)) ||
                (m_exclusiveMinimum && (number <= m_minimum));
    }

    /**
     * With maximum 10, the inclusive form accepts 10 and rejects 11. The exclusive form rejects 10
     * and accepts 9.
     */
    private boolean moreThanMaximum(int number) {
        return (! m_exclusiveMaximum && (number > m_maximum)) ||
                (m_exclusiveMaximum && (number >= m_maximum));
    }
}
