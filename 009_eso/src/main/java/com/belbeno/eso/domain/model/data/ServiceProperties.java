/*
 * Keeps a flat set of string-valued settings inside an ObjectData of type service-properties, with
 * a builder to add entries and a copy builder that reads an existing instance back as strings.
 * Equality and hash code delegate to the wrapped ObjectData, so they follow its content digest.
 * Jackson reads and writes the wrapped data under the objectData property.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class ServiceProperties {

  @JsonCreator
  private ServiceProperties(@JsonProperty("objectData") ObjectData data) {
    m_data = Objects.requireNonNull(data, "The properties cannot be null");
  }

  public static @JsonIgnore ServicePropertiesBuilder builder() {
    return new ServicePropertiesBuilder();
  }

  public static @JsonIgnore ServicePropertiesBuilder builder(ServiceProperties serviceProperties) {
    ServicePropertiesBuilder servicePropertiesBuilder = new ServicePropertiesBuilder();
    // The copy goes through the string view, so every value in it is rebuilt as StringData.
    Iterator<Map.Entry<String, String>> iterator = serviceProperties.getIterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      servicePropertiesBuilder = servicePropertiesBuilder.addProperty(entry.getKey(), entry.getValue());
    }
    return servicePropertiesBuilder;
  }

  public static @JsonIgnore ServiceProperties emptyProperties() {
    // Adds two entries, one with an empty key and value and one setting LOCALE, which also means
    // build never sees a null map.
    return builder().addProperty("", "").addProperty("LOCALE", "en_US").build();
  }

  public static final class ServicePropertiesBuilder {

    public ServicePropertiesBuilder addProperty(String key, String value) {
      m_objectDataBuilder.withProperty(key, new StringData(value));
      return this;
    }

    public ServiceProperties build() {
      return new ServiceProperties(m_objectDataBuilder.build());
    }

    private ServicePropertiesBuilder() {
    }

    private ObjectData.Builder m_objectDataBuilder = new ObjectData.Builder(IDENTIFIER);
  }

  public @JsonIgnore Iterator<Map.Entry<String, String>> getIterator() {
    // A fresh map is filled on each call, so removing through the iterator leaves this object
    // untouched.
    Map<String, String> propertiesMap = new HashMap<>();
    for (Map.Entry<String, IDataValue> entry : m_data.getAllProperties().entrySet()) {
      propertiesMap.put(entry.getKey(), entry.getValue().getStringValue());
    }
    return propertiesMap.entrySet().iterator();
  }

  public @JsonIgnore String getProperty(String key) {
    // A missing key yields null through NullData; a key with a dot after its first character is
    // read as a nested path and, since every value here is a string, also yields null.
    return m_data.getPropertyValue(key).getStringValue();
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ServiceProperties that = (ServiceProperties) object;
    return Objects.equals(m_data, that.m_data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_data);
  }

  public static final @JsonIgnore String IDENTIFIER = "service-properties";
  private final @JsonProperty("objectData") ObjectData m_data;

}
