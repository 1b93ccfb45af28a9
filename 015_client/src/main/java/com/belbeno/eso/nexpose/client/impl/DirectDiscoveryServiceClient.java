/*
 * Fetches discovery configurations, discovery metadata and discovered assets from the discovery
 * SPI service for one connection, and shapes the results for callers. Each remote call is wrapped
 * in an SPISiloTask that carries a task name and a SiloID built from the connection's silo ID. The
 * task runs synchronously, and any SPIServiceException is rethrown as a
 * NexposeClientServiceException with a status code. The connection details are fixed at
 * construction, but the SPI service arrives through the autowired setter, so it must be set before
 * any query method runs. Discovered assets pass through convert, which turns raw DTOs into host
 * name and IP objects plus the latest sighting time.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.NullData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.IDiscoveryServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.DiscoverAssetDTO;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.nexpose.spi.ISPIDiscoveryService;
import com.belbeno.eso.service.domain.asset.DiscoveredAssetsSummary;
import com.belbeno.integration.dto.Status;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectDiscoveryServiceClient implements IDiscoveryServiceClient {

	/**
	 * Null until setDiscoveryService runs, and every query lambda dereferences it.
	 */
	private ISPIDiscoveryService m_discoveryService;

	private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;

	public DirectDiscoveryServiceClient(NexposeClientConnectionDetails nexposeClientConnectionDetails) {
		
		m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails);
	}
	
	@Autowired
	public void setDiscoveryService(ISPIDiscoveryService discoveryService) {
		m_discoveryService = Objects.requireNonNull(discoveryService);
	}
	
	@Override
	public Collection<DiscoveryConfigurationSummary> getTrueScanDiscoveryConfigurations() throws NexposeClientServiceException {
		
		// The filter reuses the full fetch, so its failures surface with the same exception and
		// status.
		Collection<DiscoveryConfigurationSummary> allDiscoveryConfigurationSummaries = getAllDiscoveryConfigurations();
		
		// Results go into a HashSet, so the returned order does not follow the order from
		// getAllDiscoveryConfigurations.
		Collection<DiscoveryConfigurationSummary> discoveryConfigurationSummaries = new HashSet<>();
		for(DiscoveryConfigurationSummary discoveryConfigurationSummary : allDiscoveryConfigurationSummaries) {

			// If it not one of ActiveSync Powershell, Office 365 or ActiveSync, it must be
			// a normal True Scan.
			if(!discoveryConfigurationSummary.getType().equals("ACTIVESYNC") &&
					!discoveryConfigurationSummary.getType().equals("ACTIVESYNC_POWERSHELL") &&
					!discoveryConfigurationSummary.getType().equals("ACTIVESYNC_OFFICE365" ) ) {

				discoveryConfigurationSummaries.add(discoveryConfigurationSummary);
			}
		}
		
		return discoveryConfigurationSummaries;
	}

	@Override
	public Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations() throws NexposeClientServiceException {
		try {
			
			SPISiloTask<Collection<DiscoveryConfigurationSummary>> getAllDiscoveryConfigurationsTask = new SPISiloTask<>(
					"get-all-discovery-configurations",
					new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
					() -> m_discoveryService.getAllDiscoveryConfigurations());
	
			// Blocks until the SPI call returns, and hands its collection back without filtering
			// it.
			return getAllDiscoveryConfigurationsTask.runSynchronously();
		} catch (SPIServiceException e) {
			throw new NexposeClientServiceException("Cannot retrieve discovery configurations from Nexpose SPI", e, Status.StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public String getAllDiscoveryMetadataOptions() throws NexposeClientServiceException {
		try {
			SPISiloTask<String> getDiscoveryMetaTask = new SPISiloTask<>("get-discovery-metadata",
					new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
					() -> m_discoveryService.getAllDiscoveryMetadataOptions(m_nexposeClientConnectionDetails.getLocale()));
	
			return getDiscoveryMetaTask.runSynchronously();
		} catch(SPIServiceException e) {
			// Unlike the other queries, a metadata failure is reported as BAD_REQUEST rather than
			// INTERNAL_ERROR.
			throw new NexposeClientServiceException("Failed to retrieve metadata information from Nexpose SPI.", e, Status.StatusCode.BAD_REQUEST);
		}
	}
	
	
	@Override
	public DiscoveredAssetsSummary getDiscoveredAssetsSummary(int discoveryConfigurationId, Set<FilterCriteria> filterCriterias)
			throws NexposeClientServiceException {
		try {
			SPISiloTask<Collection<DiscoverAssetDTO>> discoveredAssetsTask = new SPISiloTask<>(
					"get-discovered-assets-summary",
					new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
					() -> m_discoveryService.getDiscoveredAssetsSummary(discoveryConfigurationId, filterCriterias, m_nexposeClientConnectionDetails.getSiloId(), m_nexposeClientConnectionDetails.getLocale()));
			
			Collection<DiscoverAssetDTO> discoverAssetDTOs = discoveredAssetsTask.runSynchronously();
	
			return convert(discoverAssetDTOs);
			
		} catch (SPIServiceException e) {
			throw new NexposeClientServiceException("There was a problem checking for discovered assets", e, Status.StatusCode.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Reduces the DTOs to a summary whose time is the largest last-seen value, starting from 0, so
	 * an empty collection or only non-positive times give 0. For example, times 5, 9 and 12, where
	 * the asset seen at 12 has neither name nor IP, give a time of 12 but only two assets.
	 */
	private DiscoveredAssetsSummary convert(Collection<DiscoverAssetDTO> discoverAssetDTOs) {
		long maxDateFound = 0L;
		Set<ObjectData> discoveredAssets = new HashSet<>();
		for(DiscoverAssetDTO discoverAssetDTO : discoverAssetDTOs) {
			
			String ipAddress = discoverAssetDTO.getIpAddress();
			String hostName = discoverAssetDTO.getName();
			
			long timeLastSeen = discoverAssetDTO.getTimeLastSeen();
			
			// The time is taken before the null check below, so assets that are skipped still
			// count toward the latest time.
			if(timeLastSeen > maxDateFound) {
				maxDateFound = timeLastSeen;
			}
			
			if(hostName == null && ipAddress == null) {
				continue;
			}

			// A missing field becomes NullData rather than being dropped, so every asset object
			// carries both a hostname and an ipAddress property.
			IDataValue hostNameData = hostName == null ? new NullData() : new StringData(hostName);
			IDataValue ipAddressData = ipAddress == null ? new NullData() : new StringData(ipAddress);

			ObjectData discoveredAsset =  new ObjectData.Builder("asset")
					.withProperty("hostname", hostNameData)
					.withProperty("ipAddress", ipAddressData)
					.build();

			discoveredAssets.add(discoveredAsset);
		}

		return new DiscoveredAssetsSummary(maxDateFound, discoveredAssets);
		
	}
}
