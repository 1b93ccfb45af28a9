package com.belbeno.eso.service.domain.asset;

import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Set;

/**
 * Represents a summary of all of the known assets in InsightVM and the latest known discovered time
 */
public class DiscoveredAssetsSummary {
    private final long m_latestTimeAssetDiscovered;
    private final Set<ObjectData> m_discoveredAssets;

    /**
     * Create an instance of a summary of discovered assets
     * @param latestTimeAssetDiscovered The latest time to derive from all of the discovered assets
     * @param discoveredAssets The discovered assets making up the summary
     */
    public DiscoveredAssetsSummary(final long latestTimeAssetDiscovered, final Set<ObjectData> discoveredAssets) {
        m_latestTimeAssetDiscovered = latestTimeAssetDiscovered;
        // The set is kept as passed, not copied, so later changes by the caller show through
        // getDiscoveredAssets.
        m_discoveredAssets = discoveredAssets;
    }

    public long getLatestTimeAssetDiscovered() {
        return m_latestTimeAssetDiscovered;
    }

    public Set<ObjectData> getDiscoveredAssets() {
        return m_discoveredAssets;
    }
}
