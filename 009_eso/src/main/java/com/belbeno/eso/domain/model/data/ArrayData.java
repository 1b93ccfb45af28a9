/*
 * Holds an ordered list of values, possibly nested, that renders as text; the boolean and number
 * getters always return null.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;

import java.util.List;
import java.util.Objects;

public class ArrayData extends AbstractTypedData {

  @JsonCreator
  public ArrayData(@JsonProperty("items") List<IDataValue> items) {
    m_items = Objects.requireNonNull(items, "items may not be null");
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    // The size goes in first so the digest depends on where each nested array ends as well as on
    // its items; a Java null item is hashed as NullData.
    hasher.putInt(m_items.size());
    for (IDataValue item : m_items) {
      (item != null ? item : NullData.NULL).hashObject(hasher);
    }
  }

  public @JsonIgnore String getStringValue() {
    StringBuilder buf = new StringBuilder(STRING_BUILDER_LENGTH);
    boolean firstItem = true;

    buf.append('[');

    for (IDataValue item : m_items) {
      if (!firstItem) {
        buf.append(',');
      }

      // A Java null item prints as <null>, but a NullData item prints as null because its string
      // value is null: items 1, null and NullData give [1,<null>,null].
      buf.append(item != null ? item.getStringValue() : "<null>");
      firstItem = false;
    }

    buf.append(']');

    return buf.toString();
  }

  public @JsonIgnore Boolean getBooleanValue() {
    return null;
  }

  public @JsonIgnore Integer getIntegerValue() {
    return null;
  }

  public @JsonIgnore Double getNumberValue() {
    return null;
  }

  public IDataValue getItem(int index) {
    // Out-of-range indexes throw from List.get; a stored null comes back as NullData.NULL.
    IDataValue value = m_items.get(index);
    if (value == null) {
      value = NullData.NULL;
    }

    return value;
  }

  public @JsonIgnore List<IDataValue> getItems() {
    return m_items;
  }

  public @JsonIgnore int getItemCount() {
    return (m_items != null ? m_items.size() : 0);
  }

  private @JsonProperty("items") final List<IDataValue> m_items;
  private static final int STRING_BUILDER_LENGTH = 1024;

}
