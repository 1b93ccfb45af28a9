package com.belbeno.eso.nexpose.spi;

/**
 * Told by the console when asset risk scores change. Only registered and removed so far.
 */
public interface IAssetRiskScoreChangeListener {

}
