/*
 * Mutable holder of a site id and its target list, filled through setters.
 * ISPISiteService.getSiteConfig returns one, and updateSite takes one back.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.Collection;

/**
 * Changes to a site's configuration: the scan targets to add to the site.
 */
public class SiteConfigDTO {

    public int getSiteID() {
        return m_siteID;
    }

    public void setSiteID(final int siteID) {
        m_siteID = siteID;
    }

    /**
     * Null until setAddressRanges is called; the setter keeps the given collection itself.
     */
    public Collection<String> getAddressRanges() {
        return m_addressRanges;
    }

    /**
     * @param addressRanges Host names, addresses or address ranges
     */
    public void setAddressRanges(final Collection<String> addressRanges) {
        m_addressRanges = addressRanges;
    }

    /**
     * 0 until setSiteID is called.
     */
    private int m_siteID;
    private Collection<String> m_addressRanges;
}
