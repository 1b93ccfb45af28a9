/*
 * Holds the set of scan targets as one unchanging reference. Jackson builds it through the
 * annotated constructor and writes it back through getCollection, whose bean name matches the
 * "collection" property. toString prints the set's own string form.
 */
package com.belbeno.eso.nexpose.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Scan targets (host names or addresses) for a site. Stored as JSON with the single property
 * "collection".
 */
public class AssetCollection {

    /**
     * The set is kept as passed, not copied.
     */
    @JsonCreator
    public AssetCollection(@JsonProperty("collection") final Set<String> collection) {
        m_collection = collection;
    }

    /**
     * Returns null when the JSON had no "collection" property, because Jackson passes null for an
     * absent creator property of object type.
     */
    public Set<String> getCollection() {
        return m_collection;
    }

    @Override
    public String toString() {
        return "AssetCollection{collection=" + m_collection + "}";
    }

    private final Set<String> m_collection;
}
