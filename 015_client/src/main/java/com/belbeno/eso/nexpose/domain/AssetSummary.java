/*
 * Immutable answer that ISPIAssetService.getSiteAssetSummary returns: three values fixed at
 * construction and read back through getters. It defines no equals or hashCode, so two summaries
 * of the same asset compare by identity.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * A scanned asset: its id, the site it was last scanned in and when.
 */
public class AssetSummary {

    /**
     * @param assetId The asset
     * @param siteLastScannedIn The site of its last scan
     * @param lastScanTime The end of its last scan, in milliseconds since the epoch
     */
    public AssetSummary(final int assetId, final int siteLastScannedIn, final long lastScanTime) {
        m_assetId = assetId;
        m_siteLastScannedIn = siteLastScannedIn;
        m_lastScanTime = lastScanTime;
    }

    public int getAssetId() {
        return m_assetId;
    }

    public int getSiteLastScannedIn() {
        return m_siteLastScannedIn;
    }

    /**
     * Milliseconds since the epoch, so the age of the scan is System.currentTimeMillis() minus
     * this value.
     */
    public long getLastScanTime() {
        return m_lastScanTime;
    }

    private final int m_assetId;
    private final int m_siteLastScannedIn;
    private final long m_lastScanTime;
}
