/*
 * Starts scans of a site, either of an asset collection or of a vulnerability collection, and
 * attaches handlers to a scan by its id. The id comes from the ScanStartStatus that startScan
 * returns and names a scan only when that status's set of reasons is empty.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.AssetCollection;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.nexpose.domain.VulnerabilityCollection;

/**
 * The console's scans, in the silo bound to the calling thread.
 */
public interface ISPIScanService {

    ScanStartStatus startScan(int siteID, AssetCollection assetCollection) throws SPIServiceException;

    ScanStartStatus startScan(int siteID, VulnerabilityCollection vulnerabilityCollection) throws SPIServiceException;

    /**
     * Register and unregister take the same scan id and handler pair, so the caller must keep both
     * until it unregisters.
     */
    void registerScanEventHandler(long scanID, IScanEventHandler scanEventHandler) throws SPIServiceException;

    void unregisterScanEventHandler(long scanID, IScanEventHandler scanEventHandler) throws SPIServiceException;

}
