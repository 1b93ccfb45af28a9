/*
 * Entry point for the console's assets. It looks up the summary of one host, imports assets from
 * outside sources into a site, maps outside identifiers to console asset ids, and reads filter
 * options and an operating system matcher. It also keeps three kinds of listener: risk score
 * listeners, which are removed by the object itself, and new or known asset discovery listeners,
 * which are removed by workflow id.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.recog.RecogMatchers;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The console's assets, in the silo bound to the calling thread.
 */
public interface ISPIAssetService {

    /**
     * @param hostName A host name or an address
     * @return The asset and its last scan, or null when no scanned asset has that name or address
     */
    AssetSummary getSiteAssetSummary(String hostName) throws SPIServiceException;

    /**
     * The site is given as a TypeSafeIntegerID, not as the plain int that the other services use
     * for site ids.
     */
    void importAssets(TypeSafeIntegerID siteID, Collection<Ingestable<Asset>> assets, AssetCollectorContext collectorContext)
        throws SPIServiceException;

    /**
     * Answers console asset ids as strings, the same form that ISPITagService.tagAssets takes,
     * while the listeners are given long ids.
     */
    Set<String> getAssetIDs(Collection<UniqueID> uniqueIDs) throws SPIServiceException;

    /**
     * The listener object itself is the key for removal, so the caller must keep the instance it
     * registered.
     */
    void registerChangeEventListener(IAssetRiskScoreChangeListener listener) throws SPIServiceException;

    void removeChangeEventListener(IAssetRiskScoreChangeListener listener) throws SPIServiceException;

    /**
     * New unassessed and known asset listeners are registered separately. A listener registered
     * here is taken off through removeNewUnassessedAssetDiscoveredEventListener, using the
     * workflow id it reports.
     */
    void registerNewUnassessedAssetDiscoveredEventListener(IAssetDiscoveredListener listener) throws SPIServiceException;

    void removeNewUnassessedAssetDiscoveredEventListener(UUID workflowID) throws SPIServiceException;

    void registerKnownAssetDiscoveredEventListener(IAssetDiscoveredListener listener) throws SPIServiceException;

    void removeKnownAssetDiscoveredEventListener(UUID workflowID) throws SPIServiceException;

    /**
     * @return The asset filter fields and operators, as JSON, with texts in the given locale
     */
    String getAssetFilterOptions(String siloID, Locale locale) throws SPIServiceException;

    RecogMatchers getOperatingSystemMatcher() throws SPIServiceException;

}
