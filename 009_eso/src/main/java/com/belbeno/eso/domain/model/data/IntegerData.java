/*
 * Wraps an int, serialized as its value property, with conversions to text, to a double and to a
 * boolean.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;

public class IntegerData extends AbstractTypedData {

  @JsonCreator
  public IntegerData(@JsonProperty("value") int value) {
    m_value = value;
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    hasher.putInt(m_value);
  }

  public @JsonIgnore String getStringValue() {
    return Integer.toString(m_value);
  }

  public @JsonIgnore Boolean getBooleanValue() {
    // Any nonzero value, negative too, is true: -3 gives TRUE, 0 gives FALSE.
    return (m_value != 0 ? Boolean.TRUE : Boolean.FALSE);
  }

  public @JsonProperty("value") Integer getIntegerValue() {
    return m_value;
  }

  public @JsonIgnore Double getNumberValue() {
    // Every int fits a double exactly, so this conversion never loses digits.
    return (double) m_value;
  }

  private final int m_value;
}
