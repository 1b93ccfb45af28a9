/*
 * Checks that sites exist, lists sites as objects, and reads and writes a site's configuration.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.nexpose.domain.SiteConfigDTO;
import com.belbeno.eso.nexpose.domain.SiteFilter;

import java.util.Map;

public interface ISiteServiceClient {

    boolean siteExists(int siteId) throws NexposeClientServiceException;

    /**
     * @param siteFilter Which kinds of site to include
     * @return The matching sites as site objects, keyed by site id
     */
    Map<Integer, ObjectData> getSiteMap(SiteFilter siteFilter) throws NexposeClientServiceException;

    /**
     * Read the configuration here, change it, and pass it to updateSiteConfiguration; check its
     * boolean, since a refusal is not thrown.
     */
    SiteConfigDTO getSiteConfig(int siteId) throws NexposeClientServiceException;

    /**
     * @return false when the console refused the update
     */
    boolean updateSiteConfiguration(SiteConfigDTO siteConfigDTO) throws NexposeClientServiceException;

}
