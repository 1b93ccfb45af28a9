/*
 * Wraps a double, serialized as its value property, with conversions to text, int and boolean.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;

import java.util.Objects;

public class NumberData extends AbstractTypedData {

  @JsonCreator
  public NumberData(@JsonProperty("value") double value) {
    m_value = Objects.requireNonNull(value, "value may not be null").doubleValue();
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    hasher.putDouble(m_value);
  }

  public @JsonIgnore String getStringValue() {
    return Double.toString(m_value);
  }

  public @JsonIgnore Boolean getBooleanValue() {
    // Values within one millionth of zero count as false: 5e-7 gives FALSE, 2e-6 gives TRUE, and
    // NaN gives FALSE because no comparison with NaN holds.
    return (Math.abs(m_value) > MIN_POSITIVE_VALUE) ? Boolean.TRUE : Boolean.FALSE;
  }

  public @JsonIgnore Integer getIntegerValue() {
    // The cast truncates toward zero and clamps: -2.7 gives -2, 1e12 gives Integer.MAX_VALUE, NaN
    // gives 0.
    return (int) m_value;
  }

  public @JsonProperty("value") Double getNumberValue() {
    return m_value;
  }

  private final double m_value;
  
  private static final double MIN_POSITIVE_VALUE = 1.0e-6;

}
