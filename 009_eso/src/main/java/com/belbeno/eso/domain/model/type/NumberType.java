package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.NumberData;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Type describing a floating point value, with optional minimum, maximum, and
 * enumerated values.  Like the {@link StringType}, this object is effectively
 * immutable since the enumeratd values must be set when constructed.Note that
 * because of the way Jackson interprets exclusiveMinimum and exclusiveMaximum,
 * they are instance booleans rather than...well, better described words.
 */
public class NumberType extends EnumeratedType<Double> {

    private final double m_minimum;
    private final double m_maximum;
    private final boolean m_exclusiveMinimum;
    private final boolean m_exclusiveMaximum;

    public NumberType() {
        // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the smallest
        // positive one, and using it would reject zero and all negatives. Both infinities fall
        // outside these default bounds.
        this(-Double.MAX_VALUE, false, Double.MAX_VALUE, false, null);
    }

    @JsonCreator
    public NumberType(
            @JsonProperty(value="minimum") double minimum,
            @JsonProperty(value="exclusiveMinimum") boolean exclusiveMinimum,
            @JsonProperty(value="maximum") double maximum,
            @JsonProperty(value="exclusiveMaximum") boolean exclusiveMaximum,
            @JsonProperty(value="enumeration") Set<Double> enumeration) {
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
        return BasicDataType.NUMBER;
    }

    @Override
    public void validate(String name, IDataValue value)
    throws DataValidationException {
        String vName = name == null ? "?" : name;
        Objects.requireNonNull(value, "Value must not be null: " + vName);
        if(! (value instanceof NumberData)) {
            throw new DataValidationException("Value is not Number: " + vName);
        }
        NumberData data = (NumberData)value;

        // The enumeration is checked before the range. Membership uses Double equality, so a
        // listed 0.0 does not match -0.0, and 0.1 matches only the exact same double.
        checkForEnumeratedValue(data.getNumberValue());
        if(lessThanMinimum(data.getNumberValue())) {
            final String inclusiveExclusive = m_exclusiveMinimum ? "exclusive" : "inclusive";
            throw new DataValidationException("Value " + value.getStringValue() + " is less than the " + inclusiveExclusive + " minimum " + m_minimum + ": " + vName);
        }
        if(moreThanMaximum(data.getNumberValue())) {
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
    public double getMinimum() {
        return m_minimum;
    }
    /**
     * @return the maximum acceptable value
     */
    public double getMaximum() {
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
        // Commons HashCodeBuilder and EqualsBuilder compare doubles by their bit patterns. Bounds
        // of 0.0 and -0.0 therefore make types unequal, even though both bounds accept the same
        // values.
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
        if(! (obj instanceof NumberType)) { return false; }
        NumberType other = (NumberType)obj;
        return new EqualsBuilder()
            .append(m_minimum, other.m_minimum)
            .append(m_maximum, other.m_maximum)
            .append(m_exclusiveMinimum, other.m_exclusiveMinimum)
            .append(m_exclusiveMaximum, other.m_exclusiveMaximum)
            .append(getEnumeration(), other.getEnumeration())
            .build();
    }

    /**
     * With minimum 1.5, the inclusive form accepts 1.5 and rejects 1.49. The exclusive form
     * rejects 1.5 and accepts any larger double.
     */
    private boolean lessThanMinimum(double number) {
        return (! m_exclusiveMinimum && (number < m_minimum)) ||
                (m_exclusiveMinimum && (number <= m_minimum));
    }

    /**
     * With maximum 2.5, the inclusive form accepts 2.5. The exclusive form rejects 2.5 and accepts
     * any smaller double down to the minimum.
     */
    private boolean moreThanMaximum(double number) {
        return (! m_exclusiveMaximum && (number > m_maximum)) ||
                (m_exclusiveMaximum && (number >= m_maximum));
    }
}
