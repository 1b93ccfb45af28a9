/*
 * Callback contract for asset discovery. A listener is handed to the ISPIAssetService register
 * method for either new unassessed assets or known assets, and is taken off again through the
 * matching remove method.
 */
package com.belbeno.eso.nexpose.spi;

import java.util.Set;
import java.util.UUID;

/**
 * Told by the console when an asset in one of the listener's sites is discovered. The console
 * reads the sites, silo and filter from the listener, and removes it by workflow id.
 */
public interface IAssetDiscoveredListener {

    /**
     * @param assetID The console's asset id
     * @param hostName The host name, never null ("-Unknown-" when there is none)
     * @param ipAddress The address, or null
     */
    void assetDiscovered(long assetID, String hostName, String ipAddress);

    Set<Integer> getSiteIDSet();

    /**
     * The remove methods of ISPIAssetService take only this id, so the caller must keep it in
     * order to unregister the listener.
     */
    UUID getWorkflowID();

    String getSiloID();

    /**
     * @return The criteria the asset must meet, as JSON, or null
     */
    String getAssetFilterCriteria();

}
