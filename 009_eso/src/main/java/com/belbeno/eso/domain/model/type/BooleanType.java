/*
 * Accepts a value only if it is `BooleanData`. The type has no settings, so every instance equals
 * every other and all share one fixed hash code.
 */
package com.belbeno.eso.domain.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.belbeno.eso.domain.model.data.BooleanData;
import com.belbeno.eso.domain.model.data.IDataValue;

import java.util.Objects;

/**
 * Simple type indicating that the data stored is a {@link BooleanData} object.
 */
public class BooleanType implements IDataType {

    /**
     * A constant is enough because all `BooleanType` instances are equal.
     */
    private static final int HASH_CODE = 31;

    // Methods ---------------------------------------------------------------------

    @JsonCreator
    public BooleanType() {
    }

    @Override
    public BasicDataType getDataType() {
        return BasicDataType.BOOLEAN;
    }

    @Override
    public void validate(String name, IDataValue value)
    throws DataValidationException {
        String vName = name == null ? "?" : name;
        Objects.requireNonNull(value, "Value must not be null: " + vName);
        if(! (value instanceof BooleanData)) {
            throw new DataValidationException("Value is not Boolean: " + vName);
        }
    }

    @Override
    public int hashCode() {
        return HASH_CODE;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument gives false through `instanceof`. Any subclass instance also counts as
        // equal.
        return (obj instanceof BooleanType);
    }
}
