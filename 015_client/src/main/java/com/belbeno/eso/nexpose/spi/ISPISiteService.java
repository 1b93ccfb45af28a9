/*
 * Checks, lists, reads and updates sites. A site's targets can be changed by reading its
 * SiteConfigDTO, setting new address ranges on it and passing it to updateSite.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;

import java.util.Collection;

/**
 * The console's sites, in the silo bound to the calling thread.
 */
public interface ISPISiteService {

    /**
     * Lets a caller check a stored site id before starting a scan or making an update.
     */
    boolean siteExists(int siteID) throws SPIServiceException;

    /**
     * The filter decides which kinds of site come back; SiteFilter describes the defaults.
     */
    Collection<SiteSummaryDTO> retrieveSites(SiteFilter siteFilter) throws SPIServiceException;

    SiteConfigDTO getSiteConfig(int siteID) throws SPIServiceException;

    /**
     * @return false when the site cannot be changed now, e.g. while it is being scanned
     */
    boolean updateSite(SiteConfigDTO siteConfigDTO) throws SPIServiceException;

}
