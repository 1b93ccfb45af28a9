/*
 * Reads the member assets of one asset group. Its Asset is this package's domain type, not the
 * model type that ISPIAssetService imports.
 */
package com.belbeno.eso.nexpose.spi;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.Asset;

import java.util.Collection;

/**
 * The console's asset groups, in the silo bound to the calling thread.
 */
public interface ISPIAssetGroupService {

    Collection<Asset> getAssets(int assetGroupID) throws SPIServiceException;

}
