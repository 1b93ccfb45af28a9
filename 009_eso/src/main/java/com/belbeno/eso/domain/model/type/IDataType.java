package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.eso.domain.model.data.IDataValue;

/**
 * Locked-down set of concrete classes to enable downstream business logic and
 * presentation layers.  Allows for strongly-typed handling and for validation
 * of data.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property = "typeClass")
@JsonSubTypes({
    // Jackson writes these names in the "typeClass" property and uses them to pick the class when
    // reading. Renaming one stops JSON written under the old name from reading. A new
    // implementation must be listed here to round-trip. getDataType is not serialized; typeClass
    // carries the kind instead.
    @JsonSubTypes.Type(value = ArrayType.class, name = "Array"),
    @JsonSubTypes.Type(value = BooleanType.class, name = "Boolean"),
    @JsonSubTypes.Type(value = IntegerType.class, name = "Integer"),
    @JsonSubTypes.Type(value = NumberType.class, name = "Number"),
    @JsonSubTypes.Type(value = ObjectType.class, name = "Object"),
    @JsonSubTypes.Type(value = StringType.class, name = "String")
    }
)
public interface IDataType {

    /**
     * A code indicating the datatype
     * @return The type.
     */
    @JsonIgnore
    BasicDataType getDataType();

    /**
     * Validates that the specified value is an appropriate object for this
     * data type.
     * 
     * @param name name of the value, for displaying in error messages.
     * @param object the value to be validated, which must not be null.
     * @throws DataValidationException if the object is not an appropriate value.
     */
    void validate(String name, IDataValue object) throws DataValidationException;

}
