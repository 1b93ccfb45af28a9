/*
 * Pairs a site id with one of two kinds of scan target, assets or vulnerabilities, and is read
 * back from stored JSON through the private creator. Each public constructor chooses its branch by
 * argument type and passes null for the other collection. Callers tell which collection is set
 * through the getters, and toString prints both, one of them as null.
 */
package com.belbeno.eso.nexpose.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What to scan in one site: either assets or vulnerabilities. The other collection is null.
 */
public class ScanConfiguration {

    /**
     * Overload resolution picks this constructor for an AssetCollection argument. A bare null
     * literal would be ambiguous between the two constructors and does not compile.
     */
    public ScanConfiguration(final int siteId, final AssetCollection assetCollection) {
        this(siteId, assetCollection, null);
    }

    public ScanConfiguration(final int siteId, final VulnerabilityCollection vulnerabilityCollection) {
        this(siteId, null, vulnerabilityCollection);
    }

    /**
     * Used when reading the stored JSON back.
     */
    @JsonCreator
    private ScanConfiguration(@JsonProperty("siteId") final int siteId,
                              @JsonProperty("assetCollection") final AssetCollection assetCollection,
                              @JsonProperty("vulnerabilityCollection") final VulnerabilityCollection vulnerabilityCollection) {
        // Unlike the public constructors, JSON can supply both collections or neither, so code
        // reading stored values must not assume that exactly one is non-null. An absent "siteId"
        // property becomes 0 for the int parameter.
        m_siteId = siteId;
        m_assetCollection = assetCollection;
        m_vulnerabilityCollection = vulnerabilityCollection;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public AssetCollection getAssetCollection() {
        return m_assetCollection;
    }

    public VulnerabilityCollection getVulnerabilityCollection() {
        return m_vulnerabilityCollection;
    }

    @Override
    public String toString() {
        // Relies on each collection's own toString, so an asset scan prints its target set and
        // shows null for the vulnerability side.
        return "ScanConfiguration{siteId=" + m_siteId +
               ", assetCollection=" + m_assetCollection +
               ", vulnerabilityCollection=" + m_vulnerabilityCollection + "}";
    }

    private final int m_siteId;
    private final AssetCollection m_assetCollection;
    private final VulnerabilityCollection m_vulnerabilityCollection;
}
