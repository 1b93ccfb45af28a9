/*
 * Immutable description of one discovery connection, as
 * ISPIDiscoveryService.getAllDiscoveryConfigurations lists them. Its equals and hashCode cover all
 * three fields, so it works as a key in hash sets and maps.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.Objects;

/**
 * A discovery connection: its id, name and kind (e.g. "VSPHERE", "ACTIVESYNC").
 */
public class DiscoveryConfigurationSummary {

    public DiscoveryConfigurationSummary(final Long id, final String name, final String type) {
        m_id = id;
        m_name = name;
        m_type = type;
    }

    /**
     * The id is a boxed Long and may be null; two summaries with null ids still compare equal when
     * their name and type match.
     */
    public Long getID() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        final DiscoveryConfigurationSummary that = (DiscoveryConfigurationSummary) object;
        // Objects.equals treats two nulls as equal, so null fields never throw here. The same id
        // with different names, e.g. 7 with "a" and 7 with "b", gives two distinct values.
        return Objects.equals(m_id, that.m_id) &&
               Objects.equals(m_name, that.m_name) &&
               Objects.equals(m_type, that.m_type);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal objects always get equal hash
        // codes.
        return Objects.hash(m_id, m_name, m_type);
    }

    private final Long m_id;
    private final String m_name;
    private final String m_type;
}
