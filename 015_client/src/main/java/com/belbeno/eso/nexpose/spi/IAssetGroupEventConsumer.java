/*
 * Callback contract for asset group changes; each event names the group id and the silo that the
 * group belongs to.
 */
package com.belbeno.eso.nexpose.spi;

/**
 * Told by the console when an asset group of a silo changes or is deleted.
 */
public interface IAssetGroupEventConsumer {

    void assetGroupChanged(int assetGroupID, String siloID);

    void assetGroupDeleted(int assetGroupID, String siloID);

}
