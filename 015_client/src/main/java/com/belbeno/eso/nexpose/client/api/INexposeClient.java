/*
 * Groups the per-area service clients behind one object. A caller gets it from the factory once
 * for a connection and then picks the client it needs.
 */
package com.belbeno.eso.nexpose.client.api;

import com.belbeno.eso.nexpose.client.api.service.IAssetGroupServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IDiscoveryServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IScanServiceClient;
import com.belbeno.eso.nexpose.client.api.service.ISiteServiceClient;
import com.belbeno.eso.nexpose.client.api.service.ITagServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IVulnerabilityServiceClient;

/**
 * One service client per area of the console, all sharing the client's connection details.
 */
public interface INexposeClient {

    /**
     * Each client returned by these getters reports a console refusal as
     * NexposeClientServiceException, not as a return value, except where a method documents a
     * false result.
     */
    IAssetServiceClient getAssetServiceClient();

    IAssetGroupServiceClient getAssetGroupServiceClient();

    IDiscoveryServiceClient getDiscoveryServiceClient();

    ITagServiceClient getTagServiceClient();

    IScanServiceClient getScanServiceClient();

    ISiteServiceClient getSiteServiceClient();

    IVulnerabilityServiceClient getVulnerabilityServiceClient();

}
