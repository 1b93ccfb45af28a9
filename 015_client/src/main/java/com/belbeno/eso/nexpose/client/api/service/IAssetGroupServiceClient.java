/*
 * Looks up the assets that belong to a single asset group on the console.
 */
package com.belbeno.eso.nexpose.client.api.service;

import com.belbeno.eso.nexpose.domain.Asset;

import java.util.Collection;

public interface IAssetGroupServiceClient {

    /**
     * @param assetGroupID The asset group
     * @return The assets that are members of the group
     */
    Collection<Asset> getAssets(int assetGroupID) throws NexposeClientServiceException;

}
