package com.belbeno.eso.service.domain.scan;

import java.util.Map;

/**
 * Represents a summary of scans for InsightVM
 */
public class ScansSummary {
    private final long m_latestCompletedScan;
    private final Map<Integer,Long> m_scanIdToCompletionTime;

    /**
     * Create an instance of a summary of all  of the scans for InsightVM
     * @param latestCompletedScan The latest time at which a InsightVM scan completed
     * @param scanIdToCompletionTime The associative map of InsightVM scan IDs to the scans completion time
     */
    public ScansSummary(final long latestCompletedScan, final Map<Integer,Long> scanIdToCompletionTime) {
        m_latestCompletedScan = latestCompletedScan;
        // The map is kept as passed, not copied. Later changes by the caller show through
        // getScanIdToCompletionTime.
        m_scanIdToCompletionTime = scanIdToCompletionTime;
    }

    public long getLatestCompletedScan() {
        return m_latestCompletedScan;
    }

    public Map<Integer,Long> getScanIdToCompletionTime() {
        return m_scanIdToCompletionTime;
    }
}
