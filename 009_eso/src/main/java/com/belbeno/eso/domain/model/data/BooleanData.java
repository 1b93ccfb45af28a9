/*
 * Wraps a boolean, serialized as its value property, that can also be read as a number.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;

import java.util.Objects;

public class BooleanData extends AbstractTypedData {

  public BooleanData(@JsonProperty("value") boolean value) {
    m_value = Objects.requireNonNull(value, "value may not be null").booleanValue();
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    hasher.putBoolean(m_value);
  }

  public @JsonIgnore String getStringValue() {
    return Boolean.toString(m_value);
  }

  public @JsonProperty("value") Boolean getBooleanValue() {
    return m_value;
  }

  public @JsonIgnore Integer getIntegerValue() {
    // True maps to 1 and false to 0, matching IntegerData, which reads any nonzero value as true.
    return (m_value ? 1 : 0);
  }

  public @JsonIgnore Double getNumberValue() {
    return (m_value ? 1.0d : 0.0d);
  }

  private final boolean m_value;
}
