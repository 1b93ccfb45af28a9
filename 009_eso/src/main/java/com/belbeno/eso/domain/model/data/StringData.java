/*
 * Wraps a string, serialized as its value property, that the other getters read by parsing; a null
 * input is stored as an empty string, and a Date is stored in DateTimeFormat's text form.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;
import com.belbeno.eso.domain.model.type.DateTimeFormat;

import java.nio.charset.Charset;
import java.util.Date;

public class StringData extends AbstractTypedData {

  @JsonCreator
  public StringData(@JsonProperty("value") String value) {
    m_value = (value == null ? "" : value);
    generateHash();
  }

  public StringData(Date date) {
    m_value = DateTimeFormat.format(date);
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    hasher.putString(m_value, Charset.defaultCharset());
  }

  public @JsonProperty("value") String getStringValue() {
    return m_value;
  }

  public @JsonIgnore Boolean getBooleanValue() {
    // Only true in any letter case gives TRUE; yes or 1 give FALSE.
    return Boolean.valueOf(m_value);
  }

  public @JsonIgnore Integer getIntegerValue() {
    Integer result;

    try {
      // Integer.valueOf accepts no spaces or decimals: 42 gives 42, while a leading space or 4.2
      // gives null.
      result = Integer.valueOf(m_value);
    } catch (NumberFormatException e) {
      result = null;
    }

    return result;
  }

  public @JsonIgnore Double getNumberValue() {
    Double result;

    try {
      // Double.valueOf trims surrounding whitespace and takes exponents: a padded 1e3 gives
      // 1000.0, abc gives null.
      result = Double.valueOf(m_value);
    } catch (NumberFormatException e) {
      result = null;
    }

    return result;
  }

  public @JsonIgnore int getStringLength() {
    return m_value.length();
  }

  private final String m_value;

}
