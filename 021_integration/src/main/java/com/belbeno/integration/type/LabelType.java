package com.belbeno.integration.type;

/**
 * Designates whether the label is for an Operator, Filter, or Property
 */
public enum LabelType {
    OPERATORS("operator"),
    FILTERS("filter"),
    PROPERTIES("properties");

    private final String m_name;

    LabelType(String name) {
        m_name = name;
    }

    /**
     * Returns the key used in the label map, such as "operator", not the constant name.
     */
    @Override
    public String toString() {
        return m_name;
    }
}
