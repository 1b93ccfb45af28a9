package com.belbeno.eso.service.domain.asset;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a summary of the details of an asset group
 */
public class AssetGroupSummary {
    private final int m_assetGroupId;
    private final String m_assetGroupName;

    /**
     * Create an instance that summarizes an asset group
     * @param assetGroupId The identity value of the asset group for which this instance is the summary
     * @param assetGroupName The name of the asset group for which this instance is a summary
     */
    public AssetGroupSummary(final int assetGroupId, final String assetGroupName) {
        m_assetGroupId = assetGroupId;
        m_assetGroupName = assetGroupName;
    }

    public int getAssetGroupId() {
        return m_assetGroupId;
    }

    public String getAssetGroupName() {
        return m_assetGroupName;
    }

    /**
     * Adds every id in the given set. Ids already present are kept once, and a null set throws a
     * NullPointerException.
     */
    public void addAssets(final Set<Integer> assetIds) {
        m_assetIds.addAll(assetIds);
    }

    /**
     * Returns the live set, so changes made through it alter this summary and its hash code.
     */
    public Set<Integer> getAssets() {
        return m_assetIds;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        final AssetGroupSummary that = (AssetGroupSummary) object;
        return Objects.equals(m_assetGroupId, that.m_assetGroupId) &&
               Objects.equals(m_assetGroupName, that.m_assetGroupName) &&
               Objects.equals(m_assetIds, that.m_assetIds);
    }

    @Override
    public int hashCode() {
        // The hash covers the mutable asset set, so it changes after addAssets. Do not add assets
        // while an instance is a key in a hashed collection.
        return Objects.hash(m_assetGroupId, m_assetGroupName, m_assetIds);
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this set
     * exists before any method can use it.
     */
    private final Set<Integer> m_assetIds = new HashSet<>();
}
