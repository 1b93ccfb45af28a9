/*
 * Common contract for the JSON-modelled values: Jackson writes a valueClass property naming the
 * subtype, so an integer appears as {"valueClass":"Integer","value":5} and is read back into
 * IntegerData. Each getter converts to the asked type or returns null where the subtype has no
 * such form.
 */
package com.belbeno.eso.domain.model.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.hash.Hasher;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "valueClass")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ArrayData.class, name = "Array"),
    @JsonSubTypes.Type(value = BooleanData.class, name = "Boolean"),
    @JsonSubTypes.Type(value = IntegerData.class, name = "Integer"),
    @JsonSubTypes.Type(value = NumberData.class, name = "Number"),
    @JsonSubTypes.Type(value = ObjectData.class, name = "Object"),
    @JsonSubTypes.Type(value = StringData.class, name = "String"),
    @JsonSubTypes.Type(value = NullData.class, name = "Null") })
public interface IDataValue {

  String getStringValue();
  
  Boolean getBooleanValue();

  Integer getIntegerValue();

  Double getNumberValue();

  boolean isNull();

  // Feeds the value's content into a Guava hasher; containers call it on each child so a digest
  // covers nested content.
  void hashObject(Hasher hasher);
  
}
