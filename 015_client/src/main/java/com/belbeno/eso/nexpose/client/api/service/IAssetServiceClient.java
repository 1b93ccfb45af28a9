/*
 * Asset-level calls to the console. They find assets by host name, scan or outside identifier, and
 * import assets from other sources into a site. They also register listeners for risk score
 * changes and asset discovery, and read the asset filter options and the operating system matcher.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.nexpose.spi.IAssetRiskScoreChangeListener;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.recog.RecogMatchers;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface IAssetServiceClient {

    /**
     * @param hostName The host name or IP address of the asset
     * @return The asset and the site it was last scanned in, or null when it was never scanned
     */
    AssetSummary getSiteAssetSummary(String hostName) throws NexposeClientServiceException;

    /**
     * The set relies on Asset equality, so the same asset reported twice with equal id, host name
     * and address appears once.
     */
    Set<Asset> getAssetsFoundForScan(long scanID) throws NexposeClientServiceException;

    /**
     * The fully qualified Asset here is the generic asset model, not the console Asset imported
     * above.
     */
    void importExternalAssets(int siteID, Collection<Ingestable<com.belbeno.model.asset.Asset>> assets, AssetCollectorContext collectorContext)
        throws NexposeClientServiceException;

    /**
     * @param uniqueIDs The identifiers given to the assets by outside sources
     * @return The console's ids of the assets that carry any of them
     */
    Set<String> getAssetIDs(Collection<UniqueID> uniqueIDs) throws NexposeClientServiceException;

    void registerRiskScoreChangeListener(IAssetRiskScoreChangeListener listener) throws NexposeClientServiceException;

    void removeRiskScoreChangeListener(IAssetRiskScoreChangeListener listener) throws NexposeClientServiceException;

    /**
     * Discovery listeners are removed by workflow id, whereas risk score listeners are removed by
     * passing the listener object itself.
     */
    void registerNewUnassessedAssetDiscoveredEventListener(IAssetDiscoveredListener listener) throws NexposeClientServiceException;

    void removeNewUnassessedAssetDiscoveredEventListener(UUID workflowID) throws NexposeClientServiceException;

    void registerKnownAssetDiscoveredEventListener(IAssetDiscoveredListener listener) throws NexposeClientServiceException;

    void removeKnownAssetDiscoveredEventListener(UUID workflowID) throws NexposeClientServiceException;

    /**
     * @return The asset filter fields and operators, as JSON
     */
    String getAssetFilterOptions() throws NexposeClientServiceException;

    RecogMatchers getOperatingSystemMatcher() throws NexposeClientServiceException;

}
