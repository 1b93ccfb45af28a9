/*
 * Holds a list of integration type metadata together with a display name for one property,
 * rejecting a null or empty list and a null name when constructed.
 */
package com.belbeno.integration.type;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The metadata container for all integration metadata types for a particular property.
 *
 */
public class IntegrationMetadata {

    private List<IntegrationTypeMetadata> m_integrationTypeMetadatas;
    private String m_displayName;

    public IntegrationMetadata(List<IntegrationTypeMetadata> metadata, String displayName) {
        m_integrationTypeMetadatas = Objects.requireNonNull(metadata, "The metadata cannot be null");
        // The null check runs first, so a null list raises NullPointerException and an empty list
        // raises IllegalArgumentException.
        if (metadata.isEmpty()) {
            throw new IllegalArgumentException(
                    "There must be at least one integration type metadata in the list");
        }
        m_displayName = Objects.requireNonNull(displayName, "The display name cannot be null");
    }

    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Returns a read-only view of the stored list, which is not copied, so changes made through
     * the caller's original list still show here.
     */
    public List<IntegrationTypeMetadata> getMetadata() {
        return Collections.unmodifiableList(m_integrationTypeMetadatas);
    }

}
