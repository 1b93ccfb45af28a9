/*
 * Starts scans of a site for chosen assets or chosen vulnerabilities, summarises scans after a
 * point in time, and attaches handlers to a scan's events.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.nexpose.domain.AssetCollection;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.nexpose.domain.VulnerabilityCollection;
import com.belbeno.eso.nexpose.spi.IScanEventHandler;
import com.belbeno.eso.service.domain.scan.ScansSummary;

public interface IScanServiceClient {

    ScansSummary getScanSummary(long afterTime) throws NexposeClientServiceException;

    /**
     * Scans the given assets in the site.
     */
    ScanStartStatus startScan(int siteID, AssetCollection assetCollection) throws NexposeClientServiceException;

    /**
     * Scans the site for the given vulnerabilities.
     */
    ScanStartStatus startScan(int siteId, VulnerabilityCollection vulnerabilityCollection) throws NexposeClientServiceException;

    /**
     * Handlers are keyed by scan id; unregister with the same scan id and handler pair.
     */
    void registerScanEventHandler(long scanId, IScanEventHandler scanEventHandler) throws NexposeClientServiceException;

    void unregisterScanEventHandler(long scanId, IScanEventHandler scanEventHandler) throws NexposeClientServiceException;

}
