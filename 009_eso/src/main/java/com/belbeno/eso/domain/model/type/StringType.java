/*
 * Validates string values against the constraints of a string type: the enumeration from
 * EnumeratedType, an inclusive length range, an optional named format and an optional regular
 * expression. validate applies these in that order, and a length, format or pattern failure throws
 * DataValidationException at once. checkFormat dispatches on the format to Apache Commons
 * Validator or Guava. The regex is compiled once at construction and reused for every value, and
 * Jackson creates instances through fromJson, which fills in a missing maximum length.
 */
package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.net.InternetDomainName;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.StringData;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.validator.routines.DateValidator;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.UrlValidator;

public class StringType extends EnumeratedType<String> {

    private final int m_minLength;
    private final int m_maxLength;
    private final StringFormat m_format;
    private final String m_pattern;
    /**
     * Derived from m_pattern at construction; equals and hashCode use the pattern text instead. An
     * invalid regex makes the constructor throw PatternSyntaxException.
     */
    private final transient Pattern m_compiledPattern;

    /**
     * No length limits, format, pattern or enumeration; null is passed on as the enumeration.
     */
    public StringType() {
        this(0, Integer.MAX_VALUE, null, null, null);
    }

    /**
     * maxLength is boxed so an absent value can be told apart and turned into Integer.MAX_VALUE
     * instead of a zero limit.
     */
    @JsonCreator
    private static StringType fromJson(@JsonProperty("minLength") int minLength,
            @JsonProperty("maxLength") Integer maxLength, @JsonProperty("format") StringFormat format,
            @JsonProperty("pattern") String pattern, @JsonProperty("enumeration") Set<String> enumeration) {
        return new StringType(minLength, maxLength == null ? Integer.MAX_VALUE : maxLength, format, pattern,
                enumeration);
    }

    /**
     * The two limits are not checked against each other; with min above max, every value fails one
     * of the length checks.
     */
    public StringType(@JsonProperty("minLength") int minLength, @JsonProperty("maxLength") int maxLength,
            @JsonProperty("format") StringFormat format, @JsonProperty("pattern") String pattern,
            @JsonProperty("enumeration") Set<String> enumeration) {
        super(enumeration);
        m_minLength = minLength;
        m_maxLength = maxLength;
        m_format = format;
        m_pattern = pattern;
        m_compiledPattern = m_pattern != null ? Pattern.compile(m_pattern) : null;
    }

    @Override
    public BasicDataType getDataType() {
        return BasicDataType.STRING;
    }

    @Override
    public void validate(String name, IDataValue value) throws DataValidationException {
        String vName = name == null ? "?" : name;
        Objects.requireNonNull(value, "Value must not be null: " + vName);
        if (!(value instanceof StringData)) {
            throw new DataValidationException("Value is not String: " + vName);
        }
        StringData data = (StringData) value;
        // Runs ahead of the length, format and pattern checks.
        checkForEnumeratedValue(data.getStringValue());
        /* Length */
        if (data.getStringLength() < m_minLength) {
            // Both bounds are inclusive: with minLength 2 and maxLength 5, lengths 2 to 5 pass
            // while 1 and 6 fail.
            throw new DataValidationException("Value " + value.getStringValue()
                    + " is less than minimum length " + m_minLength + ": " + vName);
        }
        if (data.getStringLength() > m_maxLength) {
            throw new DataValidationException("Value " + value.getStringValue()
                    + " is greater than maximum length " + m_maxLength + ": " + vName);
        }
        /* Format */
        if (m_format != null) {
            checkFormat(data.getStringValue());
        }
        /* Pattern */
        if (m_compiledPattern != null && !m_compiledPattern.matcher(data.getStringValue()).matches()) {
            // matches() needs the whole string to match, so pattern [0-9]+ rejects a1 even though
            // it contains a digit.
            throw new DataValidationException("Value " + value.getStringValue() + " does not match pattern "
                    + m_pattern + ": " + vName);
        }
    }

    public int getMinLength() {
        return m_minLength;
    }

    public int getMaxLength() {
        return m_maxLength;
    }

    public StringFormat getFormat() {
        return m_format;
    }

    public String getPattern() {
        return m_pattern;
    }

    @Override
    public int hashCode() {
        // Uses the pattern text rather than the compiled Pattern, which has no value-based
        // equality.
        return new HashCodeBuilder().append(m_minLength).append(m_maxLength).append(m_format).append(m_pattern)
                .append(getEnumeration()).build();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StringType)) {
            return false;
        }
        StringType other = (StringType) obj;
        return new EqualsBuilder().append(m_minLength, other.m_minLength).append(m_maxLength, other.m_maxLength)
                .append(m_format, other.m_format).append(m_pattern, other.m_pattern)
                .append(getEnumeration(), other.getEnumeration()).build();
    }

    private void checkFormat(String stringValue) throws DataValidationException {
        // Starts true, so the default branch passes any value.
        boolean isValid = true;
        switch (m_format) {
        case DATE_TIME:
            // The pattern needs the T separator, three-digit milliseconds and a literal trailing
            // Z; values with an offset or without milliseconds fail.
            isValid = DateValidator.getInstance().isValid(stringValue, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            break;
        case EMAIL:
            isValid = EmailValidator.getInstance().isValid(stringValue);
            break;
        case HOST_NAME:
            isValid = InternetDomainName.isValid(stringValue);
            // A dotless name that fails on its own is retried with .com appended, so it passes
            // when it would be valid as the first label of a domain.
            if (!isValid && !stringValue.contains(".")) {
                isValid = InternetDomainName.isValid(stringValue + ".com");
            }
            break;
        case IPV4:
            isValid = InetAddressValidator.getInstance().isValidInet4Address(stringValue);
            break;
        case IPV6:
            isValid = InetAddressValidator.getInstance().isValidInet6Address(stringValue);
            break;
        case IP_ADDRESS:
            // Accepts either address family, trying IPv4 first.
            isValid = InetAddressValidator.getInstance().isValidInet4Address(stringValue)
                    || InetAddressValidator.getInstance().isValidInet6Address(stringValue);
            break;
        case URI:
            isValid = UrlValidator.getInstance().isValid(stringValue);
            break;
        default:
            break;
        }
        if (!isValid) {
            // m_format prints through StringFormat.toString, so the message names the format by
            // its text, such as email.
            throw new DataValidationException("String " + stringValue + " does not match the " + m_format
                    + " format");
        }
    }
}
