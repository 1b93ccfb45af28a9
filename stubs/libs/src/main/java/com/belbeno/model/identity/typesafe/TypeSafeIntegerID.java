// Stands in for the maker's model library class com.belbeno.model.identity.typesafe.TypeSafeIntegerID (an int id
// given its own type by subclassing, e.g. a site id).
package com.belbeno.model.identity.typesafe;

public abstract class TypeSafeIntegerID {

    protected TypeSafeIntegerID(final int id) {
        m_id = id;
    }

    public int getID() {
        return m_id;
    }

    /**
     * Ids are equal when they have the same type and value.
     */
    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && ((TypeSafeIntegerID)other).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return m_id;
    }

    private final int m_id;
}
