package com.belbeno.eso.nexpose.spi;

import com.belbeno.model.asset.types.UniqueID;

import java.util.Set;

/**
 * Told by the console when the risk score of an asset in the silo it was registered in changes.
 */
public interface IAssetRiskScoreChangeListener {

    /**
     * @param assetID The console's asset id
     * @param uniqueIDs The identifiers outside sources gave the asset; empty when it has none
     * @param riskScore The asset's new risk score
     */
    void riskScoreChanged(long assetID, Set<UniqueID> uniqueIDs, double riskScore);

}
