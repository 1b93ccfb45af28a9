// Stands in for the maker's multi-tenancy library class com.belbeno.multitenant.silo.SiloID (the id of a silo, i.e. a tenant).
package com.belbeno.multitenant.silo;

import java.util.Objects;

public class SiloID {

    /**
     * The id of the silo that exists when the console is not split into tenants.
     */
    public static final String DEFAULT_SILO_ID = "default";

    public SiloID(final String id) {
        m_id = Objects.requireNonNull(id, "The silo id must not be null");
    }

    public String getID() {
        return m_id;
    }

    public boolean isDefaultSiloID() {
        return DEFAULT_SILO_ID.equals(m_id);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof SiloID && m_id.equals(((SiloID)other).m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    private final String m_id;
}
