/*
 * Exposes site operations (existence check, listing, reading and updating a site's configuration)
 * by wrapping each ISPISiteService call in a Callable and running it through SPISiloTask with a
 * SiloID built from the connection details. Each method blocks on runSynchronously and returns the
 * result directly. Any SPIServiceException is logged and rethrown as a
 * NexposeClientServiceException with StatusCode.INTERNAL_ERROR. The SPI service is supplied after
 * construction by Spring's @Configurable by-type autowiring, so it must be set before any method
 * runs.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.ISiteServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;
import com.belbeno.eso.nexpose.spi.ISPISiteService;
import com.belbeno.eso.service.domain.site.SiteBuilder;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectSiteServiceClient implements ISiteServiceClient {
	private static final Logger ms_logger = LoggerFactory.getLogger(DirectSiteServiceClient.class);
	
	/**
	 * Required at construction; every method reads its silo id to build the SiloID passed to the
	 * task.
	 */
	private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;
	private ISPISiteService m_spiSiteService;

	public DirectSiteServiceClient(final NexposeClientConnectionDetails nexposeClientConnectionDetails) {
		m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails);
	}

	/**
	 * Left unset by the constructor and not null-checked here, yet every method's task
	 * dereferences it.
	 */
	@Autowired
	public void setSpiSiteService(final ISPISiteService spiSiteService) {
		m_spiSiteService = spiSiteService;
	}
	
	@Override
	public boolean siteExists(final int siteId) throws NexposeClientServiceException {
		try {
			final Callable<Boolean> siteExistTestTask = () -> {
				return m_spiSiteService.siteExists(siteId);
			};
			
			// The label, the silo and the lambda go to SPISiloTask; runSynchronously blocks until
			// the SPI answer comes back, and the Boolean is unboxed on return.
			final Boolean siteExistTestResponse = new SPISiloTask<Boolean>("site-existence check", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), siteExistTestTask).runSynchronously();
			
			return siteExistTestResponse.booleanValue();
		} catch (final SPIServiceException exception) {
			ms_logger.error("Could not validate the site's existence", exception);

			// Rewraps with the site id in the message and keeps the original exception as the
			// cause.
			throw new NexposeClientServiceException("An error occurred checking the existence of site " + siteId, exception, StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public Map<Integer, ObjectData> getSiteMap(final SiteFilter siteFilter) throws NexposeClientServiceException {
		Objects.requireNonNull(siteFilter, "The site filter cannot be null");

		try {
			final Callable<Collection<SiteSummaryDTO>> getSitesTask = () -> {
				return m_spiSiteService.retrieveSites(siteFilter);
			};
			
			final Collection<SiteSummaryDTO> siteSummaryDTOs = new SPISiloTask<Collection<SiteSummaryDTO>>("site-summary-find-all", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), getSitesTask).runSynchronously();
			
			// A null or empty result gives an immutable empty map rather than a new HashMap.
			if (siteSummaryDTOs == null || siteSummaryDTOs.isEmpty()) {
				return Collections.emptyMap();
			}
			
			final Map<Integer, ObjectData> siteMap = new HashMap<>();
			
			// Keyed by site id, so when two summaries share an id the later one in iteration order
			// wins: ids 3 and 3 with names A and B leave {3 → B}.
			for (final SiteSummaryDTO siteSummary : siteSummaryDTOs) {
				// Only the id and the name are copied into the ObjectData; build may throw
				// DataValidationException, which is caught below.
				siteMap.put(siteSummary.getSiteID(), SiteBuilder.instance().siteId(siteSummary.getSiteID()).siteName(siteSummary.getSitename()).build());
			}
			
			return siteMap;
		} catch (final DataValidationException e) {
			ms_logger.error("Could not validate the site", e);
			
			throw new NexposeClientServiceException("Object validation creating site", e, StatusCode.INTERNAL_ERROR);
		} catch (final SPIServiceException e) {
			ms_logger.error("Could not retrieve the site", e);

			throw new NexposeClientServiceException("An error occurred retrieving sites", e, StatusCode.INTERNAL_ERROR);
		}
	}

	@Override
	public SiteConfigDTO getSiteConfig(final int siteId) throws NexposeClientServiceException {
		try {
			final Callable<SiteConfigDTO> getSiteConfigTask = () -> {
				return m_spiSiteService.getSiteConfig(siteId);
			};
			
			// Returns the SPI's SiteConfigDTO as it comes, with no null check or conversion.
			return new SPISiloTask<SiteConfigDTO>("get-site-config", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), getSiteConfigTask).runSynchronously();
		} catch (final SPIServiceException soe) {
			ms_logger.error("Could not get the site configuration", soe);
			
			// Reuses the SPI message verbatim as the client exception's message.
			throw new NexposeClientServiceException(soe.getMessage(), soe, StatusCode.INTERNAL_ERROR);
		}
	}
	
	@Override
	public boolean updateSiteConfiguration(final SiteConfigDTO siteConfigDTO) throws NexposeClientServiceException {
		try {
			// Checked inside the try, but the NullPointerException it throws is not an
			// SPIServiceException, so the handler below does not catch it.
			Objects.requireNonNull(siteConfigDTO, "The site configuration cannot be null");
			
			final Callable<Boolean> updateSiteConfigTask = () -> {
				return m_spiSiteService.updateSite(siteConfigDTO);
			};
			
			final Boolean updateSiteConfigResponse = new SPISiloTask<Boolean>("update-site-configuration", new SiloID(m_nexposeClientConnectionDetails.getSiloId()), updateSiteConfigTask).runSynchronously();
			
			return updateSiteConfigResponse.booleanValue();
		} catch (final SPIServiceException soe) {
			ms_logger.error("Could not update the site", soe);
			
			throw new NexposeClientServiceException(soe.getMessage(), soe, StatusCode.INTERNAL_ERROR);
		}
	}
}
