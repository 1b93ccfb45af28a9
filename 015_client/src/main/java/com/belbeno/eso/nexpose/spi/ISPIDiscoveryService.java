/*
 * Lists discovery connections, describes the filter fields of each kind of connection, and returns
 * the assets that one connection found that meet a set of FilterCriteria.
 * DiscoveryConfigurationSummary gives the id as a Long, while getDiscoveredAssetsSummary takes an
 * int, so callers narrow the id when passing it on. That query also takes an explicit silo id.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.DiscoverAssetDTO;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The console's discovery connections, in the silo bound to the calling thread.
 */
public interface ISPIDiscoveryService {

    /**
     * Every connection of the silo, each with the id that the discovery query needs.
     */
    Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations() throws SPIServiceException;

    /**
     * @return The filter fields of each kind of discovery connection, as JSON, with texts in the
     *         given locale
     */
    String getAllDiscoveryMetadataOptions(Locale locale) throws SPIServiceException;

    /**
     * @return The assets the connection found that meet every criterion
     */
    Collection<DiscoverAssetDTO> getDiscoveredAssetsSummary(int discoveryConfigurationID, Set<FilterCriteria> filterCriterias,
        String siloID, Locale locale) throws SPIServiceException;

}
