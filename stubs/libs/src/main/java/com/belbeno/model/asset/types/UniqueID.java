// Stands in for the maker's model library class com.belbeno.model.asset.types.UniqueID (an asset identifier given by
// an outside source, e.g. an agent GUID from ePO).
package com.belbeno.model.asset.types;

import java.util.Objects;

public class UniqueID {

    /**
     * @param source the source that gave the identifier
     * @param id the identifier within that source
     */
    public UniqueID(final String source, final String id) {
        m_source = Objects.requireNonNull(source, "The source must not be null");
        m_id = Objects.requireNonNull(id, "The id must not be null");
    }

    public String getSource() {
        return m_source;
    }

    public String getID() {
        return m_id;
    }

    /**
     * Identifiers are equal when both their source and their id are.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof UniqueID && m_source.equals(((UniqueID)other).m_source)
            && m_id.equals(((UniqueID)other).m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_source, m_id);
    }

    private final String m_source;
    private final String m_id;
}
