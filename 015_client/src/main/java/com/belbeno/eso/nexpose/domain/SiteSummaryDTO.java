/*
 * Immutable id and name of one site, as ISPISiteService.retrieveSites returns them.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * A site's id and name.
 */
public class SiteSummaryDTO {

    public SiteSummaryDTO(final int siteID, final String sitename) {
        m_siteID = siteID;
        m_sitename = sitename;
    }

    public int getSiteID() {
        return m_siteID;
    }

    public String getSitename() {
        return m_sitename;
    }

    private final int m_siteID;
    private final String m_sitename;
}
