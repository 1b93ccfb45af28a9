package com.belbeno.eso.nexpose.client.api;

import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;

/**
 * Hands out a client for the console named by the connection details.
 */
public interface INexposeClientFactory {

    /**
     * @param nexposeClientConnectionDetails The silo, locale and address of the console to talk to
     * @return A client bound to those details
     */
    INexposeClient getNexposeClient(NexposeClientConnectionDetails nexposeClientConnectionDetails);

}
