/*
 * Holds a named object type and a map from property names to values, which may be objects or
 * arrays in turn, forming a tree. Builder gathers properties into a map and hands it to the
 * constructor, which then computes the content digest; getPropertyValue walks the tree by dotted
 * paths and answers NullData.NULL rather than null for anything missing.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hasher;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Encodes the data for an object instance.
 */
public class ObjectData extends AbstractTypedData {

  /**
   * Accumulates properties for one object type; the map is created on the first withProperty call.
   */
  public static class Builder {

    public Builder(String dataType) {
      m_dataType = Objects.requireNonNull(dataType, "data type must not be null");
    }

    public Builder withProperty(String name, IDataValue value) {
      Objects.requireNonNull(value, "value may not be null");

      if (m_properties == null) {
        m_properties = new HashMap<>();
      }
      // A repeated name replaces the earlier value.
      m_properties.put(name, value);

      return this;
    }

    public ObjectData build() {
      // If withProperty was never called the map is still null and the constructor's null check
      // throws.
      return new ObjectData(m_dataType, m_properties);
    }

    private final String m_dataType;
    private Map<String, IDataValue> m_properties;

  }

  @JsonCreator
  public ObjectData(@JsonProperty("objectType") String objectType,
      @JsonProperty("properties") Map<String, IDataValue> properties) {
    m_objectType = Objects.requireNonNull(objectType, "object type may not be null");
    m_properties = Objects.requireNonNull(properties, "properties may not be null");
    generateHash();
  }

  @Override
  public void hashObject(Hasher hasher) {
    // The count and each key are fed before the values so that the hash depends on the nesting and
    // on which name holds which value.
    hasher.putInt(m_properties.size());
    for (Map.Entry<String, IDataValue> entry : m_properties.entrySet()) {
      hasher.putString(entry.getKey(), Charset.defaultCharset());
      entry.getValue().hashObject(hasher);
    }
  }

  public @JsonIgnore String getStringValue() {
    StringBuilder buf = new StringBuilder(STRING_BUILDER_LENGTH);
    boolean firstItem = true;

    buf.append('{');

    // Entries appear in the map's iteration order, so a map holding a=1 and b=x may print as
    // {b=x,a=1}.
    for (Map.Entry<String, IDataValue> entry : m_properties.entrySet()) {
      if (!firstItem) {
        buf.append(',');
      }

      buf.append(entry.getKey());
      buf.append('=');
      buf.append((entry.getValue() != null ? entry.getValue().getStringValue() : "<null>"));
      firstItem = false;
    }

    buf.append('}');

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

  public String getObjectType() {
    return m_objectType;
  }

  public IDataValue getPropertyValue(String name) {
    // A dot after the first character splits the name into a parent and a remainder: for a.b.c the
    // parent is a and b.c is resolved inside it. A leading dot gives pos 0, so .x is looked up as
    // a plain key.
    int pos = name.indexOf('.');
    if (pos > 0) {
      String parentName = name.substring(0, pos);

      IDataValue parent = getPropertyValue(parentName);
      if (parent instanceof ObjectData) {
        return ((ObjectData) parent).getPropertyValue(name.substring(pos + 1));
      }
      // The parent is missing or is not an object, such as an array or a string, so the path
      // cannot continue.
      return NullData.NULL;
    }

    IDataValue value = m_properties.get(name);
    if (value == null) {
      value = NullData.NULL;
    }

    return value;
  }

  public @JsonIgnore Map<String, IDataValue> getAllProperties() {
    return m_properties;
  }

  @JsonProperty("objectType")
  private final String m_objectType;

  @JsonProperty("properties")
  private final Map<String, IDataValue> m_properties;

  private static final int STRING_BUILDER_LENGTH = 1024;

}
