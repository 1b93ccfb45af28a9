// A plain stand-in of the console's site service: the sites of the calling silo's console data, listed by kind, and
// updated with more address ranges unless the site is being scanned.
package com.belbeno.console;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;
import com.belbeno.eso.nexpose.spi.ISPISiteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

public class ConsoleSiteService implements ISPISiteService {

    private final ConsoleData m_data;

    public ConsoleSiteService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public boolean siteExists(final int siteID) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.site(siteID) != null;
        }
    }

    /**
     * Ordinary sites are always listed, the other kinds when the filter includes them; a discovery connection in the
     * filter lists only the sites it feeds.
     */
    @Override
    public Collection<SiteSummaryDTO> retrieveSites(final SiteFilter siteFilter) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.sites.stream().filter(site -> included(site, siteFilter))
                    .map(site -> new SiteSummaryDTO(site.id, site.name)).collect(Collectors.toList());
        }
    }

    private static boolean included(final ConsoleData.Site site, final SiteFilter filter) {
        if (filter.getDiscoveryConfigId() != null && !filter.getDiscoveryConfigId().equals(site.discoveryConnectionId)) {
            return false;
        }
        switch (site.type) {
            case "dynamic":
                return filter.isIncludeDynamicSites();
            case "discovery":
                return filter.isIncludeDiscoveryOnly();
            case "hosted":
                return filter.isIncludeHostedEngine();
            case "agent":
                return filter.isIncludeAgentSite();
            default:
                return true;
        }
    }

    @Override
    public SiteConfigDTO getSiteConfig(final int siteID) throws SPIServiceException {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            final ConsoleData.Site site = silo.site(siteID);
            if (site == null) {
                throw new SPIServiceException("No site " + siteID);
            }
            final SiteConfigDTO config = new SiteConfigDTO();
            config.setSiteID(site.id);
            config.setAddressRanges(new ArrayList<>(site.addresses));
            return config;
        }
    }

    /**
     * The address ranges are added to the site's; false while the site is being scanned.
     */
    @Override
    public boolean updateSite(final SiteConfigDTO siteConfigDTO) throws SPIServiceException {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            final ConsoleData.Site site = silo.site(siteConfigDTO.getSiteID());
            if (site == null) {
                throw new SPIServiceException("No site " + siteConfigDTO.getSiteID());
            }
            if (site.scanning) {
                return false;
            }
            site.addresses.addAll(siteConfigDTO.getAddressRanges());
            return true;
        }
    }
}
