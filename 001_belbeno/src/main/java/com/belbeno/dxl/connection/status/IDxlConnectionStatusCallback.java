package com.belbeno.dxl.connection.status;

import com.belbeno.dxl.Client;

/**
 * The callback interface to be informed of DXL Client status updates.
 */
public interface IDxlConnectionStatusCallback {

    /**
     * Callback called when the DXL client disconnects from the DXL broker to which it was connected.
     *
     * @param client The DXL client that disconnected
     */
    void disconnectedDxlClient(final Client client);

    /**
     * Callback called when the DXL client connects (and reconnects, if necessary) to the DXL broker to which it was
     * configured to connect.
     *
     * @param client The DXL client that reconnected
     */
    void reconnectedDxlClient(final Client client);
}
