/*
 * Reads the console's discovery connections, the filter metadata for each kind, and the assets a
 * connection has found that meet given criteria.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.service.domain.asset.DiscoveredAssetsSummary;

import java.util.Collection;
import java.util.Set;

public interface IDiscoveryServiceClient {

    /**
     * @return The discovery connections other than the ActiveSync kinds
     */
    Collection<DiscoveryConfigurationSummary> getTrueScanDiscoveryConfigurations() throws NexposeClientServiceException;

    /**
     * Unlike getTrueScanDiscoveryConfigurations, this also returns the ActiveSync kinds.
     */
    Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations() throws NexposeClientServiceException;

    /**
     * @return The filter fields of each kind of discovery connection, as JSON
     */
    String getAllDiscoveryMetadataOptions() throws NexposeClientServiceException;

    /**
     * @param discoveryConfigurationId The discovery connection
     * @param filterCriterias The criteria every returned asset meets
     * @return The assets found and the latest time any of them was seen
     */
    DiscoveredAssetsSummary getDiscoveredAssetsSummary(int discoveryConfigurationId, Set<FilterCriteria> filterCriterias)
        throws NexposeClientServiceException;

}
