package com.belbeno.eso.domain.model.type;

/**
 * The basic kinds of data a type can describe.
 */
public enum BasicDataType {
    /**
     * Each type class reports exactly one of these from getDataType.
     */
    BOOLEAN,
    INTEGER,
    NUMBER,
    STRING,
    OBJECT,
    ARRAY;
}
